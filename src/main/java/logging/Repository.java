/*
 * Stores log entries of type T and answers AggregatorRequest queries with results of type X.
 */
package logging;

import java.util.List;

public interface Repository<T, X> {

    void addEntry(T entry);

    boolean remove(AggregatorRequest request);

    List<X> query(AggregatorRequest request);

    void flush();

    boolean initialized();

    void close();

}
