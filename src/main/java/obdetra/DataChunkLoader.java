/*
 * Reads up to 1400 bytes of a resource under /obdetra/dat/ into a buffer, then either keeps them
 * as one chunk or splits them into up to 61 chunks, cutting at each byte of value 101 and dropping
 * that marker byte. The constructor fills chunks once, and getChunk reads from it afterwards.
 */
package obdetra;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataChunkLoader
{
	public byte[][] chunks;
    
	/**
	* @param file Identifier of the binary file where data will be loaded from.
	* @param loadWhole Keep the whole file as a single chunk instead of splitting it at the 101 markers
	*/
    public DataChunkLoader(String file, boolean loadWhole)
    {       
        InputStream inputStream = null;
        try { inputStream = getClass().getResourceAsStream("/obdetra/dat/"+file); } catch (RuntimeException ex) {}
        try {
            int byteCount = 0;
            byte[] rawBuffer = new byte[1400];
            DataInputStream input = new DataInputStream(inputStream);
            int totalCount = 0;
            do
            {
                // Each read appends at offset totalCount; the loop stops at end of stream or once
                // 1400 bytes are in, so any later bytes are ignored.
                byteCount = input.read(rawBuffer, totalCount, rawBuffer.length-totalCount);
                if (byteCount != -1) totalCount += byteCount;
            }
            while ((byteCount != -1) && (totalCount < rawBuffer.length));
            input.close();       
            if (!loadWhole)
            {
                chunks = new byte[61][];
                // A parse error is swallowed, so the chunks stored before it stay usable and the
                // remaining slots stay null.
                try { parseChunks(rawBuffer, totalCount); } catch (RuntimeException ex) {}
            }
            else
            {
                // Sized to the bytes actually read, not to the 1400-byte buffer.
                chunks = new byte[1][totalCount];
                for (int b = 0; b < totalCount; b ++)
                    chunks[0][b] = rawBuffer[b];
            }            
        }
        catch(IOException ex) {}
    }
    
    /**
     * Example: with 3,4,101,7,8,101,9 the chunks are {3,4} and {7,8}; the trailing 9 has no
     * closing marker and is never stored.
     */
    public final void parseChunks(byte[] b, int bytesToRead)
    {
        int nextChunk = 0;        
        int lastCut = 0;
        int cursor = 0;
        int chunkSize = 0;
        do
        {            
            if (b[cursor] == 101)
            {   
                chunkSize = cursor-lastCut;
                byte[] newChunk = new byte[chunkSize];
                for (int n = 0; n < chunkSize; n ++)
                    newChunk[n] = b[n+lastCut];            
                chunks[nextChunk] = newChunk;
                nextChunk ++;                
                cursor ++;
                lastCut = cursor;
                // A second marker right after ends the data
                if (b[cursor+1] == 101)                
                { 
                	// The buffer length is at least bytesToRead, so this exits the loop.
                	cursor = b.length; 
                }
            }  
            else
              cursor++;
        }
        while (cursor < bytesToRead);
    }    
    
    public final byte[] getChunk(short n)
    {
        byte[] failOverResponse = {0,0,0};
        // An index outside the array, or chunks left null by a failed read, gives the three-zero
        // fallback; a slot that was never filled is returned as null.
        try { return chunks[n]; }
        catch (RuntimeException ex) { return failOverResponse; }        
    }    
}
