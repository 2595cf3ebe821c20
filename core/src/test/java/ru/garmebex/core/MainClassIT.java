/*
 * One test starts the resident program and checks it from outside: the version answers over the
 * logged-in RMI client and appears in the log, a client with wrong credentials gets
 * SecurityException, a second start on the same port is refused with a non-zero exit and a console
 * message, and after stop the resident process is dead and the port no longer listens.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * The resident program with its RMI server, and --stop.
 */
class MainClassIT {

    @Test
    void residentProgramAnswersLoggedInCallsAndStops() throws Exception {
        try (TestProgram program = new TestProgram()) {
            program.start();
            RmiFacade facade = program.client();
            assertEquals("1.0.0", facade.systemFacadeGetSystemVersion());
            assertTrue(program.log().contains("1.0.0"), "versions are logged at start");

            RmiFacade intruder = program.client("user", "wrong");
            // Credentials "user" and "wrong" are refused at the first call, not when the client is
            // made.
            assertThrows(SecurityException.class, intruder::systemFacadeGetSystemVersion);

            // A second start on the same port is refused.
            assertNotEquals(0, program.run());
            assertTrue(program.console().contains("port not available"));

            program.stop();
            // After stop both the resident process and its listening port are gone.
            assertFalse(program.resident().isAlive());
            assertFalse(program.listening());
        }
    }
}
