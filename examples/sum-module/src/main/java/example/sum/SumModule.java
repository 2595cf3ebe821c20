/*
 * Module that sums numeric inputs. start keeps the configuration tool for logging, and stop drops
 * it. Each execute walks every source, every action in it and every message in that action. It
 * collects a long sum and a double sum side by side, then emits one of them, depending on whether
 * a fractional number was seen.
 */
package example.sum;

import java.util.List;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.api.module.ConfigurationTool;
import ru.garmebex.api.module.ExecutionContextTool;
import ru.garmebex.api.module.Module;

/**
 * Sample module: adds up the numbers among the messages of all its inputs and outputs the sum as
 * one message, LONG when every number is integral and DOUBLE otherwise. Numbers in text are read
 * too; other values are left out.
 */
public class SumModule implements Module {
    private ConfigurationTool configurationTool;

    @Override
    public void start(ConfigurationTool configurationTool) {
        this.configurationTool = configurationTool;
    }

    @Override
    public void execute(ExecutionContextTool executionContextTool) {
        // Both sums are kept in one pass, so the result type can be chosen at the end. For inputs
        // 5 and "2.5", longSum is 5 + 2 = 7, doubleSum is 7.5, and 7.5 is output as DOUBLE.
        long longSum = 0;
        double doubleSum = 0;
        boolean integral = true;
        for (int i = 0; i < executionContextTool.countSource(); i++) {
            for (IAction action : executionContextTool.getSource(i)) {
                for (IMessage message : action.getMessages()) {
                    Number number = toNumber(message.getValue());
                    if (number == null) {
                        continue;
                    }
                    // Only Double or Float values make the result DOUBLE. Text such as "7" parses
                    // to a Long and keeps it integral.
                    if (number instanceof Double || number instanceof Float) {
                        integral = false;
                    }
                    // longValue drops fractions, but longSum is used only when every number was
                    // integral.
                    longSum += number.longValue();
                    doubleSum += number.doubleValue();
                }
            }
        }
        // Boxed apart: a conditional of long and double would widen the long sum to double.
        Object sum = integral ? (Object) longSum : (Object) doubleSum;
        // With no numeric messages at all, the output is LONG 0.
        executionContextTool.addMessage(integral ? ValueType.LONG : ValueType.DOUBLE, sum);
        configurationTool.log("{} sum = {}", executionContextTool.getName(), sum);
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                // Long is tried first, so "42" stays integral. "4.2" falls through to Double, and
                // text that is neither returns null and is skipped. Surrounding spaces are trimmed
                // before parsing.
                return Long.valueOf(text);
            } catch (NumberFormatException e) {
                try {
                    return Double.valueOf(text);
                } catch (NumberFormatException e2) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public void stop() {
        configurationTool = null;
    }
}
