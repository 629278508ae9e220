/*
 * Repository with string entries and string results that can also attach a LogSchema and accept
 * string listeners.
 */
package logging;

public interface TextRepository extends Repository<String, String> {

    void attach(LogSchema logSchema);

    void subscribe(kotlin.jvm.functions.Function1<? super String, kotlin.Unit> listener);

}
