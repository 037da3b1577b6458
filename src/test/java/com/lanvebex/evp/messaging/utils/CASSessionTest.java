/*
 * Checks the passport client against the passport server TestHost starts: password login, login
 * with a service secret, and a session built from a transient ticket. Tickets are told apart only
 * by prefix: ST- for service tickets, TGC- for the login cookie and TT- for transient tickets.
 */
package com.lanvebex.evp.messaging.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.evp.messaging.TestHost;

/** The passport client against the passport stand-in. */
class CASSessionTest {
	private static final String SERVICE = "http://localhost/evp";

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	@Test
	void passwordLoginGivesTicketsAndThenTheCookieDoes() throws Exception {
		CASSession session = new CASSession(TestHost.passport, "evpadmin", "secret");
		// A second session for the same user is built and dropped; the first session below must
		// still get its tickets.
		new CASSession(TestHost.passport, "evpadmin", "secret");
		// The three-argument constructor does not log in yet; the cookie only appears once the
		// first service ticket is asked for.
		assertFalse(session.hasTGC());
		String first = session.getServiceTicket(SERVICE);
		assertTrue(first.startsWith("ST-") && session.getTGC().startsWith("TGC-"));
		String second = session.getServiceTicket(SERVICE);
		assertTrue(second.startsWith("ST-"));
		// Each call gives a new service ticket, the second one obtained with the cookie instead of
		// the password.
		assertNotEquals(first, second);

		String transientTicket = session.getTransientTicket(SERVICE);
		assertTrue(transientTicket.startsWith("TT-"));
		assertTrue(new CASSession(TestHost.passport, transientTicket).getServiceTicket(SERVICE).startsWith("ST-"));
		// A transient ticket works once: the second session built from the same ticket gets no
		// service ticket.
		assertThrows(Exception.class, () -> new CASSession(TestHost.passport, transientTicket).getServiceTicket(SERVICE));
	}

	@Test
	void serviceSecretLogsInRightAway() throws Exception {
		// With a service secret the constructor logs in at once, so a wrong secret already throws
		// from the constructor.
		CASSession session = new CASSession(TestHost.passport, "evp-publisher", "publisher-secret", "evpadmin");
		assertTrue(session.hasTGC());
		assertTrue(session.getServiceTicket(SERVICE).startsWith("ST-"));
		assertThrows(Exception.class, () -> new CASSession(TestHost.passport, "evp-publisher", "wrong", "evpadmin"));
	}

	@Test
	void wrongCredentialsOrNoLoginGiveNoTicket() throws Exception {
		assertThrows(Exception.class, () -> new CASSession(TestHost.passport, "evpadmin", "wrong").getServiceTicket(SERVICE));
		// A session built from the passport URL alone has no login, so both kinds of ticket
		// request throw.
		assertThrows(Exception.class, () -> new CASSession(TestHost.passport).getServiceTicket(SERVICE));
		assertThrows(Exception.class, () -> new CASSession(TestHost.passport).getTransientTicket(SERVICE));
	}
}
