/*
 * Keeps one OCPP 1.6 JSON client to the central system and drives it from the firmware's calls.
 * heartbeat() either connects, which includes a BootNotification, or sends a Heartbeat.
 * authenticate and the transaction calls connect on demand, while meter values go out only over a
 * link that is already open. The calls share several pieces of state: the client, the interval the
 * boot confirmation sets (60 s until then or after a failure), the timestamps that throttle
 * heartbeats and meter values, and the transaction id from StartTransaction that StopTransaction
 * sends back. Every request goes through send, which waits up to 4 s and turns any failure into
 * null.
 */
package com.raldevio.firmware.ocpp;

import com.raldevio.faraUtil.FaraConfig;
import com.raldevio.faraUtil.Log;
import com.raldevio.faranet.FaraJettyServer;
import com.raldevio.firmware.Firmware;
import com.raldevio.firmware.pilot.EVSEStatus;

import eu.chargetime.ocpp.ClientEvents;
import eu.chargetime.ocpp.JSONClient;
import eu.chargetime.ocpp.JSONConfiguration;
import eu.chargetime.ocpp.feature.profile.ClientCoreEventHandler;
import eu.chargetime.ocpp.feature.profile.ClientCoreProfile;
import eu.chargetime.ocpp.model.Confirmation;
import eu.chargetime.ocpp.model.Request;
import eu.chargetime.ocpp.model.core.AuthorizationStatus;
import eu.chargetime.ocpp.model.core.AuthorizeConfirmation;
import eu.chargetime.ocpp.model.core.BootNotificationConfirmation;
import eu.chargetime.ocpp.model.core.RegistrationStatus;
import eu.chargetime.ocpp.model.core.StartTransactionConfirmation;
import eu.chargetime.ocpp.model.core.StopTransactionRequest;

import java.lang.reflect.Proxy;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;

/**
 * OCPP 1.6 charge point (JSON over WebSocket). The central system is at
 * ws://EndPoint:Port/ServiceName from the config, and this charger's host name is its identity.
 * No call throws, and each wait for an answer is bounded to a few seconds.
 */
public class OcppProvider {
	/**
	 * Bounds both the WebSocket connect (4000 ms) and each wait for a confirmation in send.
	 */
	private static final int TIMEOUT_SEC = 4;
	/**
	 * Used as the heartbeat interval until a boot is accepted, so a failed connect is retried no
	 * sooner than 60 s later. It is also the least gap between meter value sends.
	 */
	private static final long RETRY_MS = 60000;

	// This charge point takes no requests from the central system: each gets no confirmation.
	private final ClientCoreProfile core = new ClientCoreProfile((ClientCoreEventHandler) Proxy.newProxyInstance(
			ClientCoreEventHandler.class.getClassLoader(), new Class<?>[] { ClientCoreEventHandler.class },
			(proxy, method, args) -> null));
	/**
	 * Fixed when the provider is built: with no EndPoint in the config, every call below returns
	 * without touching the network.
	 */
	private boolean enabled = FaraConfig.valueFromConfig(FaraConfig.END_POINT) != null;
	private JSONClient client = null;
	/**
	 * Starts at 0, so the first heartbeat() call connects at once.
	 */
	private long heartbeatInterval = 0;
	private long lastHeartbeat = 0;
	private long lastMeterValues = 0;
	/**
	 * Null when no session is open. StopTransaction needs it and clears it.
	 */
	private Integer transactionId = null;

	public void setEnabled(boolean enabled) {
		// Enabling only takes effect when an EndPoint is configured; otherwise enabled stays
		// false.
		this.enabled = enabled && FaraConfig.valueFromConfig(FaraConfig.END_POINT) != null;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Connects and boots when not connected, otherwise sends a Heartbeat once per the interval the
	 * central system gave.
	 */
	public void heartbeat() {
		long now = System.currentTimeMillis();
		if (!enabled || now - lastHeartbeat < heartbeatInterval)
			return;
		// Set before connecting, so a failed connect still counts as a try and the next call waits
		// the retry interval.
		lastHeartbeat = now;
		if (connected())
			send(core.createHeartbeatRequest());
		else
			connect();
	}

	public boolean authenticate(String idTag) {
		// Tries to connect if the link is down. A failed connect, a timeout or a missing
		// confirmation all give false.
		if (!enabled || !(connected() || connect()))
			return false;
		Confirmation conf = send(core.createAuthorizeRequest(idTag));
		return conf instanceof AuthorizeConfirmation
				&& ((AuthorizeConfirmation) conf).getIdTagInfo().getStatus() == AuthorizationStatus.Accepted;
	}

	public void startTransaction(String idTag, int connectorId) {
		if (!enabled || !(connected() || connect()))
			return;
		// A null tag is sent as "Open". The meter start is always 0.
		Confirmation conf = send(core.createStartTransactionRequest(connectorId, idTag == null ? "Open" : idTag, 0,
				ZonedDateTime.now()));
		// When no confirmation arrives, transactionId keeps whatever value it had before.
		if (conf instanceof StartTransactionConfirmation)
			transactionId = ((StartTransactionConfirmation) conf).getTransactionId();
	}

	public void stopTransaction(String idTag, long wattHours, String logLine) {
		// Without a transaction id from an earlier StartTransaction, nothing is sent.
		if (!enabled || transactionId == null || !(connected() || connect()))
			return;
		// The watt hours are narrowed to int as meterStop.
		StopTransactionRequest request = core.createStopTransactionRequest((int) wattHours, ZonedDateTime.now(),
				transactionId);
		request.setIdTag(idTag);
		send(request);
		// Cleared whether or not the central system confirmed the stop.
		transactionId = null;
	}

	public void meterValue(int connectorId, String logLine) {
		// Unlike the other calls, this never connects. While the link is down the row is dropped.
		if (enabled && connected())
			send(core.createMeterValuesRequest(connectorId, ZonedDateTime.now(), logLine));
	}

	/**
	 * Sends the newest row at most once per heartbeat interval, or at once when now is true.
	 */
	public void meterValues(int connectorId, String logLine, boolean now) {
		long time = System.currentTimeMillis();
		// The gap is at least 60 s. For example, a boot interval of 300 s gives 300000 ms, and one
		// of 30 s still gives 60000 ms. The timestamp advances even when meterValue sends nothing.
		if (!now && time - lastMeterValues < Math.max(heartbeatInterval, RETRY_MS))
			return;
		lastMeterValues = time;
		meterValue(connectorId, logLine);
	}

	private boolean connected() {
		return client != null && !client.isClosed();
	}

	private boolean connect() {
		// Set first so that every failure path below leaves the 60 s retry interval in place.
		heartbeatInterval = RETRY_MS;
		String url = "ws://" + FaraConfig.valueFromConfig(FaraConfig.END_POINT) + ":"
				+ FaraConfig.valueFromConfig(FaraConfig.PORT) + "/" + FaraConfig.valueFromConfig(FaraConfig.SERVICE_NAME);
		try {
			// Drops any previous client before replacing it.
			if (client != null)
				client.disconnect();
			client = new JSONClient(core, FaraJettyServer.hostName(), JSONConfiguration.get()
					.setParameter(JSONConfiguration.CONNECT_TIMEOUT_IN_MS_PARAMETER, TIMEOUT_SEC * 1000));
			client.connect(url, new ClientEvents() {
				public void connectionOpened() {
				}

				public void connectionClosed() {
				}
			});
			// connect may return without an open link, so the boot is sent only when the client
			// reports it is not closed.
			Confirmation conf = connected()
					? send(core.createBootNotificationRequest("Raldevio", "Firmware " + Firmware.VERSION))
					: null;
			if (conf instanceof BootNotificationConfirmation
					&& ((BootNotificationConfirmation) conf).getStatus() == RegistrationStatus.Accepted) {
				// The boot interval is in seconds. For example, 300 becomes 300000 ms for
				// heartbeat().
				heartbeatInterval = 1000L * ((BootNotificationConfirmation) conf).getInterval();
				EVSEStatus.ocppBootup().log(EVSEStatus.StatusLog.buildUnknown(), false, true);
				Log.info("OCPP boot accepted by " + url);
				return true;
			}
		} catch (Throwable th) {
			Log.error("OCPP connection failed: " + th.getMessage());
		}
		// Reached on a refused or pending boot, on no answer, and on any exception.
		EVSEStatus.ocppBootupFailed().log(EVSEStatus.StatusLog.buildUnknown(), true, false);
		Log.warning("OCPP boot failed at " + url);
		if (client != null)
			client.disconnect();
		return false;
	}

	private Confirmation send(Request request) {
		try {
			// Blocks the calling thread until the confirmation arrives or 4 s pass.
			return client.send(request).toCompletableFuture().get(TIMEOUT_SEC, TimeUnit.SECONDS);
		} catch (Throwable th) {
			Log.error("OCPP " + request.getClass().getSimpleName() + " failed: " + th);
			return null;
		}
	}
}
