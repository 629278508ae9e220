package logging;

/**
 * Repository whose entries and query results are both strings.
 */
public interface TextRepository extends Repository<String, String> {

    void attach(LogSchema logSchema);

    void subscribe(r2.l_2<? super String, h2.q_2> listener);

}
