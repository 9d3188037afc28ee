package core.net.connection;

import java.util.concurrent.CountDownLatch;

/**
 * Routes the process's traffic over the mobile data network, e.g. while on Wi-Fi, and reports
 * the outcome to the registered listener.
 */
public interface NetworkRouter {

	/**
	 * Told once the route is ready, or when it cannot be made.
	 */
	public interface NetworkRouterListener {
		void onMobileNetworkReady();
		void onRouteToMobileNetworkFailed();
	}

	void routeToMobileNetwork();

	void registerListener(NetworkRouterListener listener);

	void unregisterListener();

	/**
	 * Holds the route, once ready, until the given latch is released.
	 */
	void awaitMode(CountDownLatch releaseSignal);

}
