/*
 * Integration tests that start a fresh engine, load the program text below into a new container
 * "main" through the RMI facade, and check the engine's own triggers. They run no driver loop of
 * their own: the engine's ticks and events produce the commands, and the tests poll command counts
 * until enough exist. Only then do they read full command records and compare the summed values.
 * Both tests follow the same order: load, look up configurations by name, wait, then fetch the
 * full record of the latest command by its position.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.execution.CommandDTO;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * The engine's own triggers: SYSTEM contexts on ticks, event-driven sources and next
 * contexts, each feeding the sample sum module.
 */
class TriggersIT {

    /**
     * Three sum configurations, each with the context sources listed under the ec line above them.
     * ticker's SYSTEM context tick sums the static 5, so it yields 5. consumer's eat reads tick's
     * output event-driven and adds 100, giving 105. chain's first names second as its next
     * context. second reads its caller's output and adds 1000.
     */
    private static final String PROGRAM = "app name=\"Demo\";\n"
            + "cfg module=\"sum\" name=\"ticker\" app=\"Demo\" bufferSize=5;\n"
            + "ec name=\"tick\" triggerType=\"SYSTEM\";\n"
            + "cs srcType=\"STATIC_VALUE\" type=\"INTEGER\" value=5;\n"
            + "cfg module=\"sum\" name=\"consumer\" app=\"Demo\" bufferSize=5;\n"
            + "ec name=\"eat\";\n"
            + "cs srcType=\"EXECUTION_CONTEXT\" src=\"ticker::tick\" eventDriven=true;\n"
            + "cs srcType=\"STATIC_VALUE\" type=\"INTEGER\" value=100;\n"
            + "cfg module=\"sum\" name=\"chain\" app=\"Demo\" bufferSize=5;\n"
            + "ec name=\"first\" nECs=\"{chain::second}\";\n"
            + "ec name=\"second\";\n"
            + "cs srcType=\"CALLER\";\n"
            + "cs srcType=\"STATIC_VALUE\" type=\"INTEGER\" value=1000;\n";

    @Test
    void systemContextRunsOnTicksAndDrivesItsEventDrivenConsumer() throws Exception {
        try (TestProgram program = new TestProgram()) {
            RmiFacade facade = load(program);
            ModuleConfigurationDTO ticker = configuration(facade, "ticker");
            ModuleConfigurationDTO consumer = configuration(facade, "consumer");
            // Both conditions are needed: the consumer only runs after a tick has produced output,
            // so at least one consumer command proves the event-driven link fired.
            waitFor(() -> facade.commandFacadeCount(ticker) >= 2 && facade.commandFacadeCount(consumer) >= 1);

            // findLast gives a brief command; the full record, fetched again by position, carries
            // the process actions and the parent read below.
            CommandDTO eaten = full(facade, consumer, facade.commandFacadeFindLast(consumer, 1).get(0));
            // The ticker's 5 plus the static 100 is 105. It is a Long because every input was
            // integral.
            assertEquals(105L, value(eaten));
            // The parent of the consumer's command is the ticker command whose output triggered
            // it.
            assertEquals("tick", eaten.getParent().getExecutionContext().getName());
        }
    }

    @Test
    void nextContextRunsAfterItsCallerWithItsOutput() throws Exception {
        try (TestProgram program = new TestProgram()) {
            RmiFacade facade = load(program);
            ModuleConfigurationDTO chain = configuration(facade, "chain");
            // Executes first directly with the arguments 3 and 4 and returns its finished command.
            CommandDTO first = facade.systemFacadeExecute(chain, facade.executionContextFacadeFindByPath(container(facade), "chain::first"),
                    CommandType.EXECUTE, List.of(3, 4));
            // first has no sources listed in the program, and the test expects 3 + 4 = 7.
            assertEquals(7L, value(first));

            // Exactly two commands: the direct run of first and the one the engine started for
            // second afterwards.
            waitFor(() -> facade.commandFacadeCount(chain) == 2);
            CommandDTO second = full(facade, chain, facade.commandFacadeFindLast(chain, 1).get(0));
            assertEquals("second", second.getExecutionContext().getName());
            // The caller's output 7 plus the static 1000 gives 1007.
            assertEquals(1007L, value(second));
            // Positions identify commands, so the same position shows second was started by this
            // run of first.
            assertEquals(first.getPosition(), second.getParent().getPosition());
        }
    }

    private static RmiFacade load(TestProgram program) throws Exception {
        RmiFacade facade = program.start().client();
        facade.codeFacadeExecuteCommands(PROGRAM, facade.containerFacadeCreate(new ContainerDTO(null, null, "main", true, null)));
        return facade;
    }

    private static ContainerDTO container(RmiFacade facade) {
        return facade.containerFacadeFind("main");
    }

    private static ModuleConfigurationDTO configuration(RmiFacade facade, String name) {
        return facade.moduleConfigurationFacadeFind(container(facade), name);
    }

    private static CommandDTO full(RmiFacade facade, ModuleConfigurationDTO configuration, CommandDTO command) {
        return facade.commandFacadeGetFullById(configuration, command.getPosition());
    }

    /**
     * SumModule adds exactly one message per run, so the first message of the first process action
     * is the sum.
     */
    private static Object value(CommandDTO command) {
        return command.getProcessActions().get(0).getMessages().get(0).getValue();
    }

    /**
     * Polls every 100 ms. Once 20 seconds have passed with the condition still false, the
     * assertTrue fails the test.
     */
    private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.get()) {
            assertTrue(System.currentTimeMillis() < end, "condition not reached in time");
            Thread.sleep(100);
        }
    }
}
