// Stand-in for transport-runtime's LogEventDropped.Reason: why events were dropped, by its stored number.
package metrics;

public enum DropReason {
    MESSAGE_TOO_OLD(1);

    public final int number;

    DropReason(int number) {
        this.number = number;
    }
}
