package se.melterel.keso.sync.representation;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The rewindable output stream, an output stream that holds written
 * bytes in a temporary buffer until the stream is flushed or committed.
 * At any time, an ongoing transaction may be cancelled by rewinding
 * the stream (setting position to zero).
 */
public class RewindableOutputStream extends OutputStream{
    /**
     * Closed flag.
     */
    private boolean closed;

    /**
     * Output stream.
     */
    private OutputStream outputStream;

    /**
     * Position of write pointer. Also indicates
     * the size of the transaction.
     */
    private int position;

    /**
     * Size of the committed data.
     */
    private int size;

    /**
     * Temporary storage while running transactions.
     */
    private byte[] buffer;

    /**
     * Create a rewindable output stream.
     * @param outputStream Stream to commit bytes to.
     */
    public RewindableOutputStream(OutputStream outputStream){
        this(outputStream, 1024);
    }

    /**
     * Create a rewindable output stream.
     * @param outputStream Stream to commit bytes to.
     * @param size Initial capacity of the transaction buffer. {@code 0 <= size}.
     */
    public RewindableOutputStream(OutputStream outputStream, int size){
        if(size < 0){
            throw new IllegalArgumentException("invalid size, " + size);
        }

        this.outputStream = outputStream;
        this.size = 0;
        this.position = 0;
        this.buffer = new byte[size];
    }

    /**
     * Commit pending data and close the underlying stream.
     */
    @Override
    public void close() throws IOException{
        commit();

        this.outputStream.close();

        this.closed = true;
    }

    /**
     * Write the currently rewindable data to the underlying stream
     * and start a new transaction.
     */
    public void commit() throws IOException{
        if(this.position > 0){
            this.outputStream.write(this.buffer, 0, this.position);
            this.size += this.position;
            this.position = 0;
        }
    }

    @Override
    public void flush() throws IOException{
        commit();

        this.outputStream.flush();
    }

    /**
     * @return The internal output stream.
     */
    public OutputStream getOutputStream(){
        return this.outputStream;
    }

    /**
     * @return Number of bytes written in the current, uncommitted transaction.
     */
    public int position(){
        return this.position;
    }

    /**
     * Discard the data of the current, uncommitted transaction.
     */
    public void rewind(){
        this.position = 0;
    }

    /**
     * @return The current size of the stream.
     */
    public int size(){
        return this.size + this.position;
    }

    @Override
    public void write(int b) throws IOException{
        if(this.closed){
            throw new IOException();
        }

        int position = this.position + 1;

        // Resize the buffer.
        if(position > this.buffer.length){
            // Double the size, capped at 8048 bytes, but at least as large as needed.
            byte[] newBuffer = new byte[Math.max(Math.min(8048, this.buffer.length << 1), position)];

            System.arraycopy(this.buffer, 0, newBuffer, 0, this.position);

            this.buffer = newBuffer;
        }

        this.buffer[this.position] = (byte)b;
        this.position = position;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException{
        if(this.closed){
            throw new IOException();
        }

        if(offset < 0 || offset > buffer.length || length < 0 || offset + length > buffer.length || offset + length < 0){
            throw new IndexOutOfBoundsException();
        }

        if(length == 0){
            return;
        }

        int position = this.position + length;

        // Resize the buffer.
        if(position > this.buffer.length){
            // Double the size, capped at 8048 bytes, but at least as large as needed.
            byte[] newBuffer = new byte[Math.max(Math.min(8048, this.buffer.length << 1), position)];

            System.arraycopy(this.buffer, 0, newBuffer, 0, this.position);

            this.buffer = newBuffer;
        }

        System.arraycopy(buffer, offset, this.buffer, this.position, length);

        this.position = position;
    }
}
