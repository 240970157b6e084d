// Stand-in for Minecraft's CycleButton: each click moves to the next value and calls the callback.
package net.minecraft.client.gui.components;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component caption;
    private final List<T> values;
    private final Function<T, Component> stringifier;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component caption, List<T> values, T value,
                        Function<T, Component> stringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, caption);
        this.caption = caption;
        this.values = values;
        this.stringifier = stringifier;
        this.onValueChange = onValueChange;
        setValue(value);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        setMessage(Component.literal(caption.getString() + ": " + stringifier.apply(value).getString()));
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Always steps forward and wraps to the first value, while Minecraft's CycleButton steps
        // backward when Shift is held.
        setValue(values.get((values.indexOf(value) + 1) % values.size()));
        onValueChange.onValueChange(this, value);
    }

    public static <T> Builder<T> builder(Function<T, Component> stringifier) {
        return new Builder<>(stringifier);
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return new Builder<Boolean>(on -> on ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF)
                .withValues(List.of(Boolean.TRUE, Boolean.FALSE)).withInitialValue(initialValue);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> stringifier;
        private List<T> values = List.of();
        private T initialValue;

        Builder(Function<T, Component> stringifier) {
            this.stringifier = stringifier;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public Builder<T> withInitialValue(T initialValue) {
            this.initialValue = initialValue;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component caption, OnValueChange<T> onValueChange) {
            T value = initialValue != null ? initialValue : values.getFirst();
            return new CycleButton<>(x, y, width, height, caption, values, value, stringifier, onValueChange);
        }
    }
}
