/*
 * Writes messages through logging.Logger.info under a shared, reassignable tag; logLong splits
 * long text so each entry holds at most 4000 characters of it.
 */
package log;

public class Logger {
    public static String TAG = "MYINFO";

    public static void info(String logMessage){
        logging.Logger.info(TAG, logMessage);
    }

    // Logs the message in chunks of at most 4000 characters.
    public static void logLong(String logMessage){

        int start = 0;
        int end = logMessage.length();
        // Only the first entry carries the total length; every entry states its chunk length.
        // Example: 9000 characters log chunks of 4000, 4000 and 1000; an empty message logs one
        // empty chunk; null throws NullPointerException.
        String logString = " L:"+logMessage.length()+" ";

        if(logMessage.length()>4000){
            start=0;
            end = 4000;
        }


        while(true){
            logging.Logger.info(TAG, logString+(end-start)+" "+logMessage.substring(start, end));
            if(end>=logMessage.length()){
                return;
            } else{
                logString = "";
                if(logMessage.length()-end>4000){
                    start = end;
                    end = end+4000;
                } else {
                    start = end;
                    end = logMessage.length();
                }

            }
        }
    }
}
