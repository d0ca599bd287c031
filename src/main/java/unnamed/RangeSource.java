package unnamed;

/** A time range of instants (TimeRange) or of local date-times (LocalRange). */
public interface RangeSource {
}
