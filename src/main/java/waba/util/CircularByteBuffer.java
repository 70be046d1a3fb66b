package waba.util;

import waba.sys.Vm;

/**
 * CircularByteBuffer is a queue that can be used to send and receive
 * streamed data.
 */
 
public class CircularByteBuffer
{
    /**
     * Each write adds one chunk. Reads consume from the chunk at index 0, so bytes come out in
     * write order.
     */
    private Vector<byte[]> buffer = new Vector<>();

    /**
     * Reads up to the specified number of bytes of data from this buffer
     * into an array of bytes. This method does not block.
     * @return the total number of bytes read into the buffer, or 0
     * if the buffer is empty.
     */
    public int read(byte[] buffer, int offset, int length)
    {
        int totalRead = 0;
        while (this.buffer.size() > 0 && length > totalRead)
        {
            byte [] buf = this.buffer.get(0);
            int readLen = length-totalRead;
            // The whole head chunk fits in what is still wanted, so it is copied and dropped.
            if (readLen >= buf.length)
            {
                Vm.copyArray(buf, 0, buffer, offset+totalRead, buf.length);
                this.buffer.remove(0);
                totalRead += buf.length;
            }
            else
            {
                // For a partial read, the unread tail replaces the head chunk. A 10-byte head read
                // for 4 bytes becomes a 6-byte chunk starting at old byte 4.
                Vm.copyArray(buf, 0, buffer, totalRead+offset, readLen);
                int sizeLeft = buf.length-readLen;
                byte [] newbuf = new byte[sizeLeft];
                Vm.copyArray(buf, readLen, newbuf, 0, sizeLeft);
                this.buffer.set(0, newbuf);
                // The request is now satisfied, and this ends the loop.
                totalRead = length;
            }
        }
        return totalRead;
    }

    /**
     * Appends a copy of the specified bytes to the buffer.
     * @return the number of bytes written, which is always length.
     */
    public int write(byte[] buffer, int offset, int length)
    {
        // Copying means later changes to the caller's array do not alter queued data.
        byte [] buf = new byte[length];
        Vm.copyArray(buffer, offset, buf, 0, length);
        this.buffer.add(buf);
        return length;
    }

    /**
     * Returns the number of bytes that can be read
     * from this buffer.
     */
    public int available()
    {
        // The cost grows with the number of chunks, not bytes.
        int total = 0;
        for (int i =0,size=buffer.size(); i <size; i++)
            total+=buffer.get(i).length;
        return total;
    }
}
