// Stand-in for the host (Minecraft 1.21.1): a button that steps through a list of values on each click.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/**
 * Steps to the next value on each click, wrapping round to the first, then relabels itself as
 * name, colon and value and reports the new value. Unlike the game, holding Shift never steps
 * backwards, and the builder has no option to show the value without the name.
 */
public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, T value,
                Function<T, Component> valueStringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.index = index;
        updateValue(value);
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return new Builder<Boolean>(b -> Component.translatable(b ? "options.on" : "options.off"))
                .withValues(Boolean.TRUE, Boolean.FALSE)
                .withInitialValue(initialValue);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    public T getValue() {
        return value;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        index = Math.floorMod(index + 1, values.size());
        T next = values.get(index);
        updateValue(next);
        onValueChange.onValueChange(this, next);
    }

    private void updateValue(T value) {
        this.value = value;
        setMessage(Component.empty().append(name).append(": ").append(valueStringifier.apply(value)));
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> cycleButton, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        private T initialValue;
        /** As in the game: the index of the initial value among the values given so far, else 0. */
        private int initialIndex;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withInitialValue(T initialValue) {
            this.initialValue = initialValue;
            int i = values.indexOf(initialValue);
            if (i != -1) {
                this.initialIndex = i;
            }
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) {
                throw new IllegalStateException("No values for cycle button");
            }
            T start = initialValue != null ? initialValue : values.get(initialIndex);
            return new CycleButton<>(x, y, width, height, name, values, initialIndex, start, valueStringifier, onValueChange);
        }
    }
}
