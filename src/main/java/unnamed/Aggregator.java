package unnamed;

import androidx.health.connect.client.records.Record;

/** Takes records one at a time and gives the aggregated values. */
public interface Aggregator {
    Object getValues();

    void add(Record r);
}
