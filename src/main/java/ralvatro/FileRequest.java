package ralvatro;

/**
 * A network statistics report from the display protocol, posted as message 1037. Status 3 means
 * the network is unstable.
 */
public class FileRequest {
    public int status;

    public FileRequest(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "FileRequest[status=" + status + "]";
    }
}
