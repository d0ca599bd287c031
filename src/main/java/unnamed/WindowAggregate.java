package unnamed;

import androidx.health.connect.client.records.Record;

/** The running aggregate of one time window. */
public interface WindowAggregate {
    Object getValue();

    void add(Record r);
}
