/*
 * Wraps another IMtInterface so that each line written is encrypted and each line read is
 * decrypted by the native MtEncryptLib library. Writes trim the text, encrypt it and append \r\n
 * before handing it to the wrapped interface. Reads gather bytes through RawRead until a \r\n
 * ending or a full buffer, then decrypt one or several \r\n-separated cipher lines back into the
 * caller's buffer, each followed by \r\n. open enables the native channel and probes it with one
 * test exchange; close disables it. open, read and write are synchronized on the instance, while
 * RawRead and RawWrite are not.
 */
package com.mt.retail.platform.weigh;

import com.mt.retail.mtutil.IMtReturnCodeConstants;
import com.mt.retail.mtutil.MtLog;
import com.mt.retail.mtutil.MtReturnResult;
import com.mt.retail.platform.interfacemodule.IMtInterface;

public class MtEncryptChannel implements IMtInterface {
    static {
        // Runs once when the class is initialised; the native methods below cannot link without
        // this library.
        System.loadLibrary("MtEncryptLib");//加载libMtEncryptLib.so
    }

    private IMtInterface mMtInterface = null;
    /**
     * Size of the scratch buffers for cipher text in write and for each decrypted line in read.
     */
    private final static  int MAX_RESPONSE_LEN  = 512;

    /**
     * The wrapped interface carries the actual bytes. Every method here encrypts or decrypts
     * around it, and most return RETURN_CODE_NO_INTERFACE when it is null.
     */
    MtEncryptChannel(IMtInterface mMtInterface) {
        this.mMtInterface = mMtInterface;
    }

    public native boolean EnableEncryptChannel();
    public native boolean DisableEncryptChannel();
    public native int GetCipherText(byte[] pPlainText, byte[] pCipherText);
    public native int GetPlainText(byte[] pCipherText, byte[] pPlainText);

    @Override
    public synchronized boolean open()
    {
        if(mMtInterface == null) {
            return false;
        }

        // Once the channel is enabled open returns true whatever the probe's outcome; a failed
        // probe is only logged.
        if(EnableEncryptChannel()) {
            MtLog.d("Test Encrypt Channel:");
            // The probe goes through this class's write and read, so it exercises both encryption
            // and decryption, with a 1000 timeout for the reply.
            if(write("SIX2\r\n".getBytes()) > 0) {
                byte rspBuf[] = new byte[MAX_RESPONSE_LEN];
                MtReturnResult mtRet = read(rspBuf,1000);
                int nRcvLen = mtRet.getRetCode();
                if(nRcvLen > 0) {
                    byte raBuf[] = new byte[mtRet.getRetCode()];
                    System.arraycopy(rspBuf, 0, raBuf, 0, nRcvLen);
                    MtLog.v("Test Encrypt Channel Rcv: [%s] Len:%d", new String(raBuf), nRcvLen);
                }
            } else {
                MtLog.w("Test Encrypt Channel Failed !!");
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean close()
    {
        DisableEncryptChannel();
        return true;
    }

    //收到的数据可能包含多段以\r\n分隔的密文，需逐段解密后把\r\n加回
    @Override
    public synchronized MtReturnResult read(byte[] rcvBuf, int timeouts) {
        if(mMtInterface == null) {
            MtLog.w("Interface is NULL!!");
            return new MtReturnResult(IMtReturnCodeConstants.RETURN_CODE_NO_INTERFACE);
        }

        // RawRead returns the length without the trailing \r\n; zero or a negative error code is
        // passed back unchanged as the result code.
        int nRcvLen = RawRead(rcvBuf,timeouts);
        if(nRcvLen <= 0) {
           return new MtReturnResult(nRcvLen);
        }

        // GetPlainText gets this zero-terminated copy as input, which frees rcvBuf to receive the
        // plain text.
        byte[] terminatedBuf = new byte[nRcvLen + 1];
        System.arraycopy(rcvBuf, 0, terminatedBuf, 0, nRcvLen);
        terminatedBuf[nRcvLen] = '\0';
        
        // trim drops the trailing zero byte; e.g. "AB\r\nCD" splits into two cipher lines, "AB"
        // into one.
        String[] strArray = new String(terminatedBuf).trim().split("\r\n");
        //共同操作加密数据的buf，只用一个
        if(strArray.length == 1) {
            int nPlainTextLen = GetPlainText(terminatedBuf, rcvBuf);
            if(nPlainTextLen <= 0) {//解密失败情况
                MtLog.w("GetPlainText Err: %d", nPlainTextLen);
                return new MtReturnResult(IMtReturnCodeConstants.RETURN_CODE_CIPHER_FAILURE);
            }

            byte[] plainText = new byte[nPlainTextLen];
            System.arraycopy(rcvBuf, 0, plainText, 0, nPlainTextLen);
            MtLog.v("GetPlainText: %d [%s]", nPlainTextLen, new String(plainText));

            // Keeps room for the \r\n: with a 512-byte rcvBuf and 511 plain bytes, the length is
            // cut to 510 and bytes 510-511 are overwritten by \r\n, giving 512.
            if((nPlainTextLen + 2) > rcvBuf.length) {
                nPlainTextLen = (rcvBuf.length - 2);
            }

            rcvBuf[nPlainTextLen + 0] = '\r';
            rcvBuf[nPlainTextLen + 1] = '\n';
            nPlainTextLen += 2;
            return new MtReturnResult(nPlainTextLen, rcvBuf);
        } else {//加密数据已经被\r\n分开的情况，把\r\n单独加回
            int nDecodeLen = 0;
            for(String str : strArray) {
                // Each line decrypts into its own buffer, because rcvBuf is being filled with the
                // concatenated plain text.
                byte[] plainText = new byte[MAX_RESPONSE_LEN];
                int nPlainTextLen = GetPlainText(str.getBytes(), plainText);

                if(nPlainTextLen <= 0) {//解密失败情况
                    MtLog.w("GetPlainText Err2: %d", nPlainTextLen);
                    return new MtReturnResult(IMtReturnCodeConstants.RETURN_CODE_CIPHER_FAILURE);
                }

                // The line that would overflow, and every line after it, is dropped; only the
                // lines already placed are returned.
                if((nDecodeLen + nPlainTextLen + 2) > rcvBuf.length) {
                    MtLog.w("Buf too small, loss part of data[%s]", new String(plainText).substring(0, nPlainTextLen));
                    return new MtReturnResult(nDecodeLen, rcvBuf);
                }

                System.arraycopy(plainText, 0, rcvBuf, nDecodeLen, nPlainTextLen);
                MtLog.v("GetPlainText2 Read: %d [%s]", nPlainTextLen, new String(plainText).substring(0, nPlainTextLen));
                nDecodeLen += nPlainTextLen;
                rcvBuf[nDecodeLen + 0] = '\r';
                rcvBuf[nDecodeLen + 1] = '\n';
                nDecodeLen += 2;
            }
            // Total includes two bytes of \r\n after each decrypted line.
            return new MtReturnResult(nDecodeLen, rcvBuf);
        }
    }

    @Override
    public synchronized int write(byte[] wrBuffer) {
        if(mMtInterface == null) {
            return IMtReturnCodeConstants.RETURN_CODE_NO_INTERFACE;
        }

        // trim removes the caller's line ending, so "SIX2\r\n" is encrypted as "SIX2" and \r\n is
        // added after the cipher text instead.
        String plainText = (new String(wrBuffer)).trim();
        MtLog.v("Write %d, plainText: [%s]", plainText.length(), plainText);

        byte[] cipherText = new byte[MAX_RESPONSE_LEN];
        byte[] plainTextBytes = plainText.getBytes();
        int nPlainTextLen = plainTextBytes.length;
        byte[] plainTextBuf = new byte[nPlainTextLen + 1];
        System.arraycopy(plainTextBytes, 0, plainTextBuf, 0, nPlainTextLen);
        plainTextBuf[nPlainTextLen] = '\0';
        int nCipherLen = GetCipherText(plainTextBuf, cipherText);
        if (nCipherLen <= 0) {
            MtLog.w("GetCipherText Failed!!(Plain: %s", plainText);
            return IMtReturnCodeConstants.RETURN_CODE_CIPHER_FAILURE;
        }

        byte[] writeBuffer = new byte[nCipherLen+2];//为结尾符\r\n预留2个字节
        System.arraycopy(cipherText, 0, writeBuffer, 0, nCipherLen);

        writeBuffer[nCipherLen + 0] = '\r';
        writeBuffer[nCipherLen + 1] = '\n';
        MtLog.v("Write %d CipherText: [%s]", nCipherLen+2, new String(writeBuffer));
        // The wrapped interface's result is returned as is, so callers see its byte count or error
        // code.
        return mMtInterface.write(writeBuffer);
    }
    
    @Override
    public int getPortNo() {
        if(mMtInterface != null) {
            return mMtInterface.getPortNo();
        }

        // 0 stands in for the port number when there is no wrapped interface.
        return 0;
    }

    @Override
    public int getInterfaceType() {
        return mMtInterface.getInterfaceType();
    }

    /**
     * Sends bytes without encryption or added line ending.
     */
    public int RawWrite(byte[] wrBuffer) {
        if(mMtInterface == null) {
            return IMtReturnCodeConstants.RETURN_CODE_NO_INTERFACE;
        }

        return mMtInterface.write(wrBuffer);
    }

    /**
     * Keeps reading until the data ends with \r\n, then zeroes the \r and returns the length
     * without \r\n; e.g. "AB" then "C\r\n" into a 512-byte buffer returns 3.
     */
    public int RawRead(byte[] rcvBuf, int timeout) {
        int nRecvLen = 0;
        if(mMtInterface == null) {
           return IMtReturnCodeConstants.RETURN_CODE_NO_INTERFACE;
        }

        MtReturnResult mtRet = mMtInterface.read(rcvBuf, timeout);
        int nRet = mtRet.getRetCode();
        if(nRet <= 0) {
           MtLog.w("End, read Err: %d", nRet);
           return nRet;
        }

        // The wrapped read may hand back its own array, so its bytes are copied into rcvBuf.
        if(mtRet.getBytes() != rcvBuf) {
            System.arraycopy( mtRet.getBytes(), 0, rcvBuf, 0, nRet);
        }
        nRecvLen += nRet;
        while(true) {
            // Needs more than two bytes, so a lone \r\n is not taken as a finished line.
            if((nRecvLen > 2) && (rcvBuf[nRecvLen - 2] == '\r') && (rcvBuf[nRecvLen - 1] == '\n')) {
                rcvBuf[nRecvLen - 2] = '\0';
                nRecvLen -= 2;
                MtLog.v("End, total Len: %d [%s]", nRecvLen, (new String(rcvBuf)).substring(0, nRecvLen));
                return nRecvLen;
            }

            // A full buffer ends the read even without \r\n, returning the bytes unstripped.
            if(rcvBuf.length == nRecvLen) {
                MtLog.w("End, No rcv buffer");
                return nRecvLen;
            }

            byte[] recvBuf = new byte[rcvBuf.length - nRecvLen];
            mtRet = mMtInterface.read(recvBuf, timeout);
            nRet = mtRet.getRetCode();
            // An error after some data has arrived returns the bytes gathered so far, not the
            // error code.
            if(nRet <= 0) {
                MtLog.w("End, Err: %d", nRet);
                return nRecvLen;
            }
            MtLog.v("rcv data Len: %d", nRet);
            System.arraycopy( mtRet.getBytes(), 0, rcvBuf, nRecvLen, nRet);
            nRecvLen += nRet;
        }
    }
    
}
