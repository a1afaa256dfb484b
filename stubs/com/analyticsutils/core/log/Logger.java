// Stand-in for the analytics library's Logger (no registry serves it): it is only constructed.
package com.analyticsutils.core.log;

public class Logger {
}
