/**
 * This is an object which is interested in receiving files
 */
public interface FileReceiverListener {

    /** fileReceived will be called if a file is completely received, or with null if receiving failed */
    void fileReceived(ParsableBuffer pb);

    
}
