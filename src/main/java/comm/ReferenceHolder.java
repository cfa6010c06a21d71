/*
 * Counts the users of one communicator. The first acquire opens it and the last releaseRef closes
 * it, while borrow and returnBorrow track handouts so that tryRelease releases it only when none
 * is outstanding.
 */
package comm;

public class ReferenceHolder {
    private int borrowCount = 0;
    private int refCount = 0;
    private final Communicator communicator;

    public ReferenceHolder(Communicator communicator){
        this.communicator = communicator;
    }

    public synchronized void acquire(){
        ++refCount;
        if (communicator != null && 1 == refCount){
            communicator.open();
        }
    }

    public synchronized void releaseRef(){
        --refCount;
        if (communicator != null && refCount == 0){
            communicator.close();
        }
    }

    public synchronized Communicator borrow(){
        ++ borrowCount;
        return communicator;
    }

    /**
     * With a null communicator, every call here only updates the counts.
     */
    public synchronized void tryRelease(){
        if (communicator != null && borrowCount == 0) {
            communicator.release();
        }
    }

    public synchronized void returnBorrow(){
        -- borrowCount;
    }

}
