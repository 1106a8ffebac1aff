/*
 * Covers two parts of the photo upload. Recorder subclasses TransmissionHandlerBase and logs which
 * hooks action() calls. onStart sets the done, cancel and error state from Recorder's fields, so
 * one action() call can follow each path. The other tests post forms through
 * GetJsonUtils.getRemoteJson to the test server, a missing path and a closed port.
 */
package com.melvazo.lovehome.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.melvazo.lovehome.AppTestBase;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the photo upload rests on. */
public class UploadRulesTest extends AppTestBase {

	/** Records the hooks in the order action() calls them. */
	static class Recorder extends TransmissionHandlerBase {
		final List<String> calls = new ArrayList<String>();
		/**
		 * What onStart returns; 0 unless a test sets it.
		 */
		int status;
		boolean done = true;
		boolean cancel;

		@Override
		protected int onStart() {
			calls.add("start");
			// Set inside onStart so that action() sees them when it picks the next hook.
			setDone(done);
			setCancel(cancel);
			// The error text is always set, yet the traces below show onError only when the status
			// is negative.
			setError("boom");
			return status;
		}

		@Override
		protected int onDone() {
			calls.add("done");
			return 0;
		}

		@Override
		protected int onCancel() {
			calls.add("cancel");
			return 0;
		}

		@Override
		protected int onError(int errno, String error) {
			calls.add("error " + errno + " " + error);
			return 0;
		}

		@Override
		protected int onFinish() {
			calls.add("finish");
			return 0;
		}

		String run() throws Throwable {
			action();
			// action() must leave all three flags clear afterwards, whatever path it took.
			assertFalse(isRunning() || isCancel() || isDone());
			return String.join(", ", calls);
		}
	}

	@Test
	public void hooksRunInOrderForDoneErrorAndCancel() throws Throwable {
		assertEquals("start, done, finish", new Recorder().run());

		Recorder failed = new Recorder();
		failed.status = -3;
		assertEquals("start, error -3 boom, finish", failed.run());

		Recorder cancelled = new Recorder();
		// done stays true here, so cancel takes precedence over done.
		cancelled.cancel = true;
		assertEquals("start, cancel, finish", cancelled.run());

		Recorder notDone = new Recorder();
		notDone.done = false;
		// Even with no done hook, finish still runs.
		assertEquals("start, finish", notDone.run());
	}

	@Test
	public void multipartPostGivesNullOnAnErrorStatusAndEmptyWhenUnreachable() throws Exception {
		GetJsonUtils utils = new GetJsonUtils();
		// The path falls outside the API, so the server answers 404, which gives null.
		String missing = server.apiRoot().replace("/ahome/index.php/api/", "/missing");
		assertNull(utils.getRemoteJson(missing, new HashMap<String, String>(), ""));

		int closedPort;
		// Binding port 0 and then closing the socket yields a port nothing listens on, so the
		// connection fails and gives an empty string.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertEquals("", utils.getRemoteJson("http://127.0.0.1:" + closedPort + "/x", new HashMap<String, String>(), ""));
	}

	@Test
	public void multipartPostSendsItsFieldsWithoutAFile() throws Exception {
		String token = signIn("13800000055", "7");
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("type", "2");
		fields.put("content", "明早七点去城东，可捎两人");
		// An empty file argument sends text parts only; type 2 lies in 1 to 4 and the content is
		// not empty, so the server answers Success.
		String reply = new GetJsonUtils().getRemoteJson(server.apiRoot() + "neighbor/submit_neighbor?token=" + token, fields, "");
		assertEquals("Success", new JSONObject(reply).getString("status"));
	}
}
