/*
 * Integration tests that run the sample "sum" module: from the command line with --executeCode and
 * --executeContext, synchronously over RMI, asynchronously as a watched thread, and through a STOP
 * command. They also read the command history back, including after a restart on the same folder
 * and port. Each test starts its own TestProgram in try-with-resources. load() starts the program
 * and loads PROGRAM into the root container "main"; adder() and execute() look up "adder" and
 * "adder::add" there again on every call.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.execution.CommandDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionThreadDTO;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * Running an execution context of the sample sum module, from the command
 * line and over RMI, watching and stopping the run, and reading its commands back.
 */
class ExecutionIT {

    /**
     * Program text for application Demo with three "sum" configurations: "adder" with context
     * "add", "looper" whose "loop" context names itself in nECs and has logging off, and "off",
     * created with enable=false.
     */
    private static final String PROGRAM = "app name=\"Demo\";\n"
            + "cfg module=\"sum\" name=\"adder\" app=\"Demo\" dataSavePeriod=-10;\n"
            + "ec name=\"add\";\n"
            + "cfg module=\"sum\" name=\"looper\" app=\"Demo\";\n"
            + "ec name=\"loop\" loggerType=\"OFF\" nECs=\"{looper::loop}\";\n"
            + "cfg module=\"sum\" name=\"off\" app=\"Demo\" enable=false;\n"
            + "ec name=\"add\";\n";

    @Test
    void executeCodeAddsUpItsParameters() throws Exception {
        try (TestProgram program = new TestProgram()) {
            Files.writeString(program.dir.resolve("prog.smcl"), PROGRAM);
            // The argument names the file, configuration and context, then the values to add: 5 +
            // 7 + 30 = 42, which the run logs as "add sum = 42" and ends with exit code 0.
            assertEquals(0, program.run("--executeCode", "prog.smcl::adder::add::5::7::30"));
            assertTrue(program.log().contains("add sum = 42"), program.log());
        }
    }

    @Test
    void executeContextRunsAStoredContext() throws Exception {
        try (TestProgram program = new TestProgram()) {
            load(program);
            // The resident program is stopped after loading, so the command-line run finds
            // adder::add in the stored data on its own; 20 + 22 = 42.
            program.stop();
            assertEquals(0, program.run("--executeContext", "adder::add::20::22"));
            assertTrue(program.log().contains("add sum = 42"), program.log());
        }
    }

    @Test
    void systemExecuteReturnsTheSumOverRmi() throws Exception {
        try (TestProgram program = new TestProgram()) {
            RmiFacade facade = load(program);
            CommandDTO command = execute(facade, 5, 7, 30);
            assertNull(command.getRejectText());
            // The sum comes back as the first message of the first process action, a Long: 5 + 7 +
            // 30 = 42.
            assertEquals(42L, command.getProcessActions().get(0).getMessages().get(0).getValue());

            // A disabled configuration runs nothing: its command comes back rejected.
            ContainerDTO container = facade.containerFacadeFind("main");
            CommandDTO refused = facade.systemFacadeExecute(facade.moduleConfigurationFacadeFind(container, "off"),
                    facade.executionContextFacadeFindByPath(container, "off::add"), CommandType.EXECUTE, List.of(1));
            assertEquals("configuration is not ready", refused.getRejectText());
            assertTrue(refused.getProcessActions().isEmpty());
        }
    }

    @Test
    void asyncExecutionCanBeWatchedAndStopped() throws Exception {
        try (TestProgram program = new TestProgram()) {
            RmiFacade facade = load(program);
            // The context is its own next context, so its thread runs until it is stopped.
            ModuleConfigurationDTO looper = facade.moduleConfigurationFacadeFind(facade.containerFacadeFind("main"), "looper");
            // The call returns a thread handle while "loop" keeps running, so the handle is seen
            // as executing and listed among the thread works.
            ExecutionThreadDTO thread = facade.executionFacadeExecute(looper, CommandType.EXECUTE, "loop");
            assertTrue(facade.executionFacadeIsExecute(thread));
            assertTrue(facade.executionFacadeGetAllExecutionThreadWorks().stream().anyMatch(t -> t.getId().equals(thread.getId())));
            // The process of looper may appear a little later than the thread, so it is polled for
            // rather than asserted at once.
            waitFor(() -> facade.executionFacadeFindProcess(looper) != null);

            facade.executionFacadeStop(thread);
            // Stopping is not immediate; the test waits until the thread no longer executes before
            // checking that no thread works remain.
            waitFor(() -> !facade.executionFacadeIsExecute(thread));
            assertTrue(facade.executionFacadeGetAllExecutionThreadWorks().isEmpty());
        }
    }

    @Test
    void commandsAreReadBackAlsoAfterARestart() throws Exception {
        try (TestProgram program = new TestProgram()) {
            RmiFacade facade = load(program);
            // Two commands get positions 1 and 2 and sums 1 + 2 = 3 and 3 + 4 = 7.
            execute(facade, 1, 2);
            execute(facade, 3, 4);
            ModuleConfigurationDTO adder = adder(facade);
            assertEquals(2, facade.commandFacadeCount(adder));
            // Both commands come back in position order.
            assertEquals(List.of(1L, 2L), facade.commandFacadeFind(adder, 0L, 2L).stream().map(CommandDTO::getPosition).toList());
            // The last command is the one at position 2.
            assertEquals(2L, facade.commandFacadeFindLast(adder, 1).get(0).getPosition());
            // Position 2 holds the second command, whose sum is 3 + 4 = 7.
            assertEquals(7L, facade.commandFacadeGetFullById(adder, 2L).getProcessActions().get(0).getMessages().get(0).getValue());
            ContainerDTO container = facade.containerFacadeFind("main");
            assertEquals(1, facade.commandFacadeGetLastStatus(container).get(adder.getId()));

            // The first program is stopped before the second starts on the same folder and port,
            // because a second start on a busy port is refused.
            program.stop();
            try (TestProgram again = new TestProgram(program.dir, program.port)) {
                RmiFacade restarted = again.start().client();
                ModuleConfigurationDTO stored = restarted.moduleConfigurationFacadeFind(restarted.containerFacadeFind("main"), "adder");
                CommandDTO last = restarted.commandFacadeGetFullById(stored, 2L);
                assertEquals(7L, last.getProcessActions().get(0).getMessages().get(0).getValue());
                // Positions go on after the stored ones.
                assertEquals(3L, execute(restarted, 1).getPosition());
            }
        }
    }

    @Test
    void stopCommandEndsTheProcess() throws Exception {
        try (TestProgram program = new TestProgram()) {
            RmiFacade facade = load(program);
            // One command leaves adder with a running process, the only one in the process list.
            execute(facade, 1);
            assertEquals(1, facade.executionFacadeGetAllProcessWorks().size());

            // Stopping the configuration returns a non-null result; after
            // executionFacadeExecuteNewCommands the process ends, and the last command recorded
            // for adder is of type STOP.
            assertNotNull(facade.executionFacadeStop(adder(facade)));
            facade.executionFacadeExecuteNewCommands();
            waitFor(() -> facade.executionFacadeFindProcess(adder(facade)) == null);
            assertTrue(facade.executionFacadeGetAllProcessWorks().isEmpty());
            assertEquals(CommandType.STOP, facade.commandFacadeFindLast(adder(facade), 1).get(0).getType());
        }
    }

    /**
     * Starts the resident program and loads the program text into a new root container "main".
     */
    private static RmiFacade load(TestProgram program) throws Exception {
        RmiFacade facade = program.start().client();
        // A new root container named "main" is created for the program text; every lookup in these
        // tests goes by that name.
        ContainerDTO container = facade.containerFacadeCreate(new ContainerDTO(null, null, "main", true, null));
        facade.codeFacadeExecuteCommands(PROGRAM, container);
        return facade;
    }

    private static ModuleConfigurationDTO adder(RmiFacade facade) {
        return facade.moduleConfigurationFacadeFind(facade.containerFacadeFind("main"), "adder");
    }

    private static CommandDTO execute(RmiFacade facade, Object... values) {
        ExecutionContextDTO add = facade.executionContextFacadeFindByPath(facade.containerFacadeFind("main"), "adder::add");
        // The values go as one parameter list, and each call records a new command for adder.
        return facade.systemFacadeExecute(adder(facade), add, CommandType.EXECUTE, List.of(values));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 20 seconds; the condition is checked before each sleep, so
        // a condition that already holds returns at once, and once the deadline passes the test
        // fails.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not reached in time");
            Thread.sleep(100);
        }
    }
}
