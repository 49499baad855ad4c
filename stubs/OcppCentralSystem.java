/*
 * STAND-IN for an OCPP 1.6 central system (a server that commands chargers is not rebuilt): it
 * accepts every BootNotification, answers Heartbeats with its clock, accepts Authorize and
 * StartTransaction for the id tags listed one a line in the file it is given and refuses others,
 * numbers the transactions from 1, and prints each request it gets.
 * Start: java -cp target/farafirm.jar:target/test-classes stubs.OcppCentralSystem PORT TAGFILE
 * The charger then needs EndPoint = 127.0.0.1, Port = PORT and any ServiceName in its config.
 */
package stubs;

import eu.chargetime.ocpp.JSONServer;
import eu.chargetime.ocpp.ServerEvents;
import eu.chargetime.ocpp.feature.profile.ServerCoreEventHandler;
import eu.chargetime.ocpp.feature.profile.ServerCoreProfile;
import eu.chargetime.ocpp.model.Request;
import eu.chargetime.ocpp.model.SessionInformation;
import eu.chargetime.ocpp.model.core.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class OcppCentralSystem implements ServerCoreEventHandler {
	/** Every request received, in order. */
	public final List<Request> requests = new CopyOnWriteArrayList<>();
	private final AtomicInteger transactions = new AtomicInteger();
	private final String tagFile;
	private final JSONServer server = new JSONServer(new ServerCoreProfile(this));

	public OcppCentralSystem(int port, String tagFile) {
		this.tagFile = tagFile;
		server.open("127.0.0.1", port, new ServerEvents() {
			public void authenticateSession(SessionInformation info, String user, byte[] password) {
			}

			public void newSession(UUID id, SessionInformation info) {
				System.out.println("Charger connected: " + info.getIdentifier());
			}

			public void lostSession(UUID id) {
				System.out.println("Charger disconnected");
			}
		});
	}

	public void close() {
		server.close();
	}

	private <T extends Request> T got(T request) {
		System.out.println("Request: " + request);
		requests.add(request);
		return request;
	}

	private IdTagInfo tagInfo(String idTag) {
		try {
			boolean listed = Files.readAllLines(Paths.get(tagFile)).stream().anyMatch(l -> l.trim().equals(idTag));
			return new IdTagInfo(listed ? AuthorizationStatus.Accepted : AuthorizationStatus.Invalid);
		} catch (Exception ex) {
			return new IdTagInfo(AuthorizationStatus.Invalid);
		}
	}

	public AuthorizeConfirmation handleAuthorizeRequest(UUID id, AuthorizeRequest request) {
		return new AuthorizeConfirmation(tagInfo(got(request).getIdTag()));
	}

	public BootNotificationConfirmation handleBootNotificationRequest(UUID id, BootNotificationRequest request) {
		got(request);
		return new BootNotificationConfirmation(ZonedDateTime.now(), 60, RegistrationStatus.Accepted);
	}

	public DataTransferConfirmation handleDataTransferRequest(UUID id, DataTransferRequest request) {
		got(request);
		return new DataTransferConfirmation(DataTransferStatus.Rejected);
	}

	public HeartbeatConfirmation handleHeartbeatRequest(UUID id, HeartbeatRequest request) {
		got(request);
		return new HeartbeatConfirmation(ZonedDateTime.now());
	}

	public MeterValuesConfirmation handleMeterValuesRequest(UUID id, MeterValuesRequest request) {
		got(request);
		return new MeterValuesConfirmation();
	}

	public StartTransactionConfirmation handleStartTransactionRequest(UUID id, StartTransactionRequest request) {
		return new StartTransactionConfirmation(tagInfo(got(request).getIdTag()), transactions.incrementAndGet());
	}

	public StatusNotificationConfirmation handleStatusNotificationRequest(UUID id, StatusNotificationRequest request) {
		got(request);
		return new StatusNotificationConfirmation();
	}

	public StopTransactionConfirmation handleStopTransactionRequest(UUID id, StopTransactionRequest request) {
		got(request);
		return new StopTransactionConfirmation();
	}

	public static void main(String[] args) {
		new OcppCentralSystem(Integer.parseInt(args[0]), args[1]);
		System.out.println("OCPP central system stand-in on ws://127.0.0.1:" + args[0] + "/");
	}
}
