package ui.gesture;

/** The host a {@link TouchCallback} is attached to. */
public interface TouchHost {
}
