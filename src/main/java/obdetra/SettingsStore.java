/*
 * Keeps settings and scores in the MIDP record store "reg010", opening and closing it around every
 * single read or write. Construction creates the records on first run and loads bestScore,
 * lastScore, musicEnabled and soundEnabled into static fields that other classes read directly.
 * Flags are one-byte records holding 1 or 0, integers are stored as decimal text, and writeFlag
 * keeps the static music and sound copies in step with the store.
 */
package obdetra;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

class SettingsStore
{
    /**
     * Record IDs. The defaults 1 to 6 match what a fresh store hands out, since RMS numbers
     * records from 1, so later runs that skip creation still address the same records.
     */
    public static int flagRecord=1;
    public static int soundRecord=2;
    public static int musicRecord=3;
    public static int lastScoreRecord=4;
     public static int bestScoreRecord=5;
    public static int levelRecord=6;
   
    /**
     * A store with fewer records than this is treated as new and all six are added.
     */
    private static  int recordCount=6;
    private static final byte[]initialValues={0,1,2,3,4,5,6,7,8,9,10,11,12};
    
    
    private static final byte[]trueValue = {1,0};
    private final static byte[]emptyRecord={0,0,0,0,0,0,0,0};
    private static RecordStore store;
    public static boolean musicEnabled=false,soundEnabled=false;
    public static int bestScore=0,lastScore=0;
    
    /**
     * A RecordStoreException from initStore is ignored and the reads go ahead; each read falls
     * back to its own default on failure.
     */
    public SettingsStore()
    {  
        try{
            initStore();
        }catch(RecordStoreException ex){}
        bestScore=readInt(bestScoreRecord);
        lastScore=readInt(lastScoreRecord);
        musicEnabled=readFlag(musicRecord);
        soundEnabled=readFlag(soundRecord);       
    }
    
    private static void initStore() throws RecordStoreException
    {
        openStore();
        try{
            if(store.getNumRecords()<recordCount)
            {
                // A flag is one byte: trueValue[0] (1) means on, trueValue[1] (0) means off, so
                // flagRecord starts off and sound and music start on.
                flagRecord=store.addRecord(trueValue,1,1);
                soundRecord=store.addRecord(trueValue,0,1); 
                musicRecord=store.addRecord(trueValue,0,1);
                // Each integer record starts with four placeholder bytes, then the writeInt calls
                // below replace them with the text "0".
                lastScoreRecord=store.addRecord(initialValues,0,4);
                bestScoreRecord=store.addRecord(initialValues,0,4); 
                levelRecord=store.addRecord(initialValues,0,4);
                writeInt(lastScoreRecord,0);
                writeInt(levelRecord,0);
                writeInt(bestScoreRecord,0);                
            }
        }catch(RecordStoreNotOpenException rsnoe){
                rsnoe.printStackTrace();}
        catch(RecordStoreFullException rsfe){
                rsfe.printStackTrace();}
        catch(RecordStoreException rse){
                rse.printStackTrace();
        }finally{
            // closeStore runs even after a failure, balancing the open made by openStore.
            closeStore();
        }
        
        
    }
     private static void openStore() throws RecordStoreException {
        // true creates the store if it does not exist yet.
        store = RecordStore.openRecordStore("reg010",true);
    }
    
    private static void closeStore() throws RecordStoreException {
        store.closeRecordStore();
    }
    
    public static boolean  readFlag(int stage)
    { 
        
        try{
            // Any failure reads as off.
            return (readFlagRecord(stage));
        }catch(Exception ex){} 
        return false;
    }
    
     public static void writeFlag(int stage,boolean completed)
    {       

            try{
                // The static copy changes only after setRecord succeeded, because a thrown
                // exception skips the assignment.
                writeFlagRecord(stage, completed);
                if(stage==musicRecord)musicEnabled=completed;
                else if(stage==soundRecord)soundEnabled=completed;
            }catch(Exception ex){}

    }
     
     public static void writeInt(int stage,int completed)
    {              

            try{
               
               
                // For example 1250 is stored as the four bytes of the text "1250".
                writeBytes(stage, toBytes(completed));
            }catch(RecordStoreException ex) 
            {
                ex.printStackTrace();
            }

    }
      public static int  readInt(int stage)
    {int value=0;
        
        try{
            // On RecordStoreException the value stays 0.
            value=fromBytes(readBytes(stage));           
        }catch(RecordStoreException ex){}
        return value;
    }
   
      
    private static void writeFlagRecord(int stage, boolean completed) throws RecordStoreException {

        openStore();
        if (completed) {
            store.setRecord(stage, trueValue, 0, 1);
        } else {
            store.setRecord(stage, trueValue, 1, 1);
        }
        closeStore();
    }
    private static void writeBytes(int stage, byte[] record) throws RecordStoreException {

        openStore();

            store.setRecord(stage, record, 0, record.length);

        closeStore();
    }
    
    private static boolean readFlagRecord(int stage) throws RecordStoreException {

        openStore();
        boolean value=false;
        byte[] record = store.getRecord(stage);
        // True only for a one-byte record equal to 1; an empty or longer record reads as off.
        if (record != null && record.length == 1) value = (record[0] == trueValue[0]);       
        closeStore();
        return value;
    }
    
  
    private static  byte[] readBytes(int id) throws RecordStoreException
    {
        openStore();
      // Placeholder returned when the record is null or empty.
      byte[] emptyRecord={0,0,0};
        byte[] record = store.getRecord(id);
        if (record != null && record.length >= 1 ) emptyRecord = record;        
        closeStore();
        return emptyRecord;
    }
    
      /**
       * toBytes and fromBytes are inverses through decimal text: -7 becomes "-7", which parses
       * back to -7.
       */
      private static byte[] toBytes(int i)
      {
     return Integer.toString(i).getBytes();
  }
  
      private static int fromBytes(byte[] buf)
      {
    return Integer.parseInt(new String(buf)) ;
}
    
  
  
}
