/*
 * Wraps a file stream so that each read first checks whether the job is dead, and fails with an
 * IOException whose message is "bes::cancel" if it is. RenderThread treats that message as a
 * cancel rather than as an error.
 */
package com.ralnoro.email.render;

import com.ralnoro.email.rmi.BulkEmailInternalJob;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream derivative that can be canceled.
 */
public class RenderInputStream extends InputStream {
    FileInputStream m_fstream = null;
    BulkEmailInternalJob m_job = null;

    public RenderInputStream(String file, BulkEmailInternalJob job) 
        throws Exception {
        m_fstream = new FileInputStream(file);
        m_job = job;
    }

    /**
     * All three read methods make this check first, so a cancel takes effect on the very next read
     * request.
     */
    public int read() throws IOException{
        if (m_job.isDead()) {
            throw new IOException("bes::cancel");
        }
        return m_fstream.read();
    }

    public int read(byte[] b) throws IOException{
        if (m_job.isDead()) {
            throw new IOException("bes::cancel");
        }
        return m_fstream.read(b);
    }

    public int read(byte[] b,
                    int off,
                    int len)
        throws IOException {
        if (m_job.isDead()) {
            throw new IOException("bes::cancel");
        }
        return m_fstream.read(b, off, len);
    }
    
    public void close() throws IOException {
        if (m_fstream != null) {
            m_fstream.close();
        }
    }

}
