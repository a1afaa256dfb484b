package elsadex.trial_sc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Loads an offer's icon. The bitmap is kept on the item, and shown only if the view still waits
 * for this URL (a recycled row may have been given another one meanwhile).
 */
public class DownloadImageFeed extends AsyncTask<String, Void, Bitmap> {

	private final ImageView imageView;
	private final AdInfoItem item;
	private String url;

	public DownloadImageFeed(ImageView view, List<AdInfoItem> data, int position) {
		imageView = view;
		item = data.get(position);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		url = urls[0];
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap == null)
			return;
		item.iconBitMap = bitmap;
		if (url.equals(imageView.getTag()))
			imageView.setImageBitmap(bitmap);
	}
}
