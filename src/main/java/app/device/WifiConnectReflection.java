package app.device;

import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 *  Finds WifiManager's connect methods by reflection:
 *  the one whose first parameter is an int, and the other one.
 */
public class WifiConnectReflection
{
	/**
	 * Filled once by the static initializer when the class loads. Each stays null if no matching
	 * method is found.
	 */
	public static Method						connectIntMethod;
	public static Method						connectOtherMethod;
	
	static {
		Class<WifiManager> wifiManager = WifiManager.class;
		for (Method method : wifiManager.getDeclaredMethods()) {
			String methodName = method.getName();
			if (methodName.equals("connect")) {
				String param0 = method.getParameterTypes()[0]
						.getSimpleName();
				// Classified by the simple name of the first parameter type. If several non-int
				// overloads exist, the last one listed wins, and getDeclaredMethods gives no fixed
				// order.
				if (param0.equals("int")) {
					connectIntMethod = method;
				} else {
					connectOtherMethod = method;
				}
			}
		}
	}
}
