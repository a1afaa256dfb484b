package elsadex.trial_sc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.obletia.client.Obletia;
import com.obletia.smartposition.SmartPosition;

public class SigApplication extends Application {

	@Override
	public void onCreate() {

		super.onCreate();
		SharedPreferences pref = getSharedPreferences("sigcare_pref",
				Context.MODE_PRIVATE);

		// Obletia starts only when data is on. The flag is read once per process start.
		if (pref.getBoolean("sigcare_dataonoff", true)) {
			Obletia.init(this);
			Obletia.client().setPositionMode(SmartPosition.Mode.BALANCED);
			Obletia.start();
		}

	}
}
