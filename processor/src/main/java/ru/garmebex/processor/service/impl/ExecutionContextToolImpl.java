/*
 * Built for one execution around its command, thread and input lists, this tool lets a module read
 * its inputs by index and add output DATA messages. When the module definition's useManagement
 * flag is set, it also lets the module run or stop the contexts and configurations listed on the
 * execution context. Output accumulates in a copy-on-write list that getMessages hands out as a
 * snapshot. Managed runs go to ExecutionThreadServiceImpl.executeManaged with this execution's
 * command and thread as parent, and managed stops go to ProcessServiceImpl.stop.
 */
package ru.garmebex.processor.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.api.module.ExecutionContextTool;
import ru.garmebex.processor.dto.Value;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.command.CommandBean;
import ru.garmebex.processor.dto.command.IProcessActionMessageBean;
import ru.garmebex.processor.dto.command.ProcessActionMessageBean;
import ru.garmebex.processor.dto.executions.ExecutionThreadBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.other.exceptions.MainException;

/**
 * A module's view of one execution of a context: its inputs, its output messages, and (for a
 * module that uses management) the contexts and configurations the context manages.
 */
class ExecutionContextToolImpl implements ExecutionContextTool {

    private final ExecutionThreadServiceImpl executionThreadService;
    private final ProcessServiceImpl processService;
    private final IModuleDefinitionBean moduleDefinition;
    private final IExecutionContextBean executionContext;
    private final List<List<IAction>> inputs;
    private final CommandBean command;
    private final ExecutionThreadBean thread;
    /**
     * Copy-on-write, so getMessages can copy the list while a module adds from another thread,
     * without a ConcurrentModificationException.
     */
    private final List<IProcessActionMessageBean> messages = new CopyOnWriteArrayList<>();

    ExecutionContextToolImpl(ExecutionThreadServiceImpl executionThreadService, ProcessServiceImpl processService,
                             IModuleDefinitionBean moduleDefinition, IExecutionContextBean executionContext,
                             List<List<IAction>> inputs, CommandBean command, ExecutionThreadBean thread) {
        this.executionThreadService = executionThreadService;
        this.processService = processService;
        this.moduleDefinition = moduleDefinition;
        this.executionContext = executionContext;
        this.inputs = inputs;
        this.command = command;
        this.thread = thread;
    }

    List<IProcessActionMessageBean> getMessages() {
        // A copy, so later addMessage calls do not change a list already handed out.
        return new ArrayList<>(messages);
    }

    @Override
    public String getName() {
        return executionContext.getName();
    }

    @Override
    public String getType() {
        return executionContext.getType();
    }

    @Override
    public int countSource() {
        return inputs.size();
    }

    @Override
    public List<IAction> getSource(int index) {
        // index runs from 0 to countSource() minus 1; by the List contract, other values throw
        // IndexOutOfBoundsException.
        return inputs.get(index);
    }

    /**
     * The value must be of the type, as storage writes it; otherwise IllegalArgumentException.
     */
    @Override
    public void addMessage(ValueType type, Object value) {
        // Called only as a check: a value that does not match its type throws before anything is
        // stored, and the bytes are discarded.
        Value.toBytes(type, value);
        // Numbers run from 1 in the order of adding: the first message gets 1, the third gets 3.
        messages.add(new ProcessActionMessageBean(type, value, messages.size() + 1L, MessageType.DATA, null, null));
    }

    private List<Long> managed(List<Long> ids) {
        // A module without management, or a context with no list, sees an empty list, so counts
        // are 0 and every index is out of range.
        return Boolean.TRUE.equals(moduleDefinition.getUseManagement()) && ids != null ? ids : List.of();
    }

    @Override
    public int countManagedExecutionContexts() {
        return managed(executionContext.getExecutionContextList()).size();
    }

    @Override
    public List<IMessage> executeManagedExecutionContext(int index, List<Object> values) {
        List<Long> ids = managed(executionContext.getExecutionContextList());
        // Checked here so that a bad index raises MainException naming the index, rather than a
        // list exception.
        if (index < 0 || index >= ids.size()) {
            throw new MainException("no managed execution context " + index);
        }
        // Passing this command and thread makes the managed run a child of this thread, and its
        // command takes this command's configuration, context and position.
        return executionThreadService.executeManaged(ids.get(index), values, command, thread);
    }

    @Override
    public int countManagedConfigurations() {
        return managed(executionContext.getManagedConfigurationList()).size();
    }

    @Override
    public void stopManagedConfiguration(int index) {
        List<Long> ids = managed(executionContext.getManagedConfigurationList());
        if (index < 0 || index >= ids.size()) {
            throw new MainException("no managed configuration " + index);
        }
        // Ends the configuration's process by id, as a STOP command does in
        // ExecutionThreadServiceImpl.runItem, but at once and without a command.
        processService.stop(ids.get(index));
    }
}
