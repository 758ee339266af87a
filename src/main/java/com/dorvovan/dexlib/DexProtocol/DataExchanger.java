/*
 * Runs both directions of a block-framed serial transfer over a DexProtocolSend link.
 * VMD2DCExchange receives: it reads one framing token per read, collects the data between the
 * start and end markers, and checks each block's CRC. It answers each ENQ and each accepted block
 * with DLE and an alternating '0'/'1' ack digit, and stops when EOT arrives. DC2VMDExchange sends:
 * chunkstring cuts the text into BLOCK_SIZE pieces, and each acknowledgement from the peer
 * releases the next piece with its CRC trailer. Both loops share the state and retries fields and
 * give up with "false" when reads keep coming back empty.
 */
package com.dorvovan.dexlib.DexProtocol;

import android.util.Log;

import com.dorvovan.dexlib.DEXCOMANDS;
import com.dorvovan.dexlib.Utils.CRC;

import java.util.ArrayList;
import java.util.Arrays;

public class DataExchanger {
    /**
     * Current step of the running exchange. Each public exchange method resets it to 0 before its
     * loop, so only one exchange may run on an instance at a time.
     */
    private int state;
    /**
     * Verified block payloads gathered by VMD2DCExchange. Only the constructor clears it, so a
     * second receive returns the earlier text followed by the new one.
     */
    private String content;
    /**
     * Consecutive empty reads left before an exchange gives up; any received data sets it back to
     * 5.
     */
    private int retries;
    private String Falses;
    private String Trues;
    /**
     * Largest number of characters chunkstring puts in one outgoing block.
     */
    private int BLOCK_SIZE;
    private DexProtocolSend dps;
    private String handShakeData;

    /**
     * Sets the result strings and block size; state and retries are set by each exchange method
     * before use.
     */
    public DataExchanger(DexProtocolSend DPS,String handShakeData) {
        this.content = "";
        this.Falses = "false";
        this.Trues = "true";
        this.BLOCK_SIZE = 245;
        dps=DPS;
        this.handShakeData = handShakeData;

    }

    /**
     * Receives blocks until EOT and returns their joined payloads, or "false" when the link goes
     * quiet. Each read must hold exactly one framing token, because tokens are matched with
     * Arrays.equals against the whole array.
     */
    public String VMD2DCExchange() {
        String recivedData = "";
        String block = "";
        this.state = 0;
        this.retries = 5;
        // Ack digit for the next acknowledgement. It flips after every DLE+digit sent, so replies
        // go '0', '1', '0' and so on across ENQ answers and accepted blocks.
        char currentAck = '0';
        while (this.retries > 0) {
            byte[] msg = this.dps.read(256);
            if (msg != null && msg.length > 0) {
                this.retries = 5;
                if (this.state == 0) {
                    // While idle, an ENQ is answered at once with DLE and the ack digit; a lone
                    // DLE announces a block instead.
                    if (Arrays.equals(msg, DEXCOMANDS.ENQ)) {
                        wait(100);
                        this.dps.write(DEXCOMANDS.DLE);
                        dps.write(CRC.chartobyte(currentAck));
                        if (currentAck == '0') {
                            currentAck = '1';
                        } else if (currentAck == '1') {
                            currentAck = '0';
                        }
                    } else if (Arrays.equals(msg, DEXCOMANDS.DLE)) {
                        this.state = 1;
                    }
                } else if (this.state == 1) {
                    if (Arrays.equals(msg, DEXCOMANDS.STX)) {
                        this.state = 2;
                        // A new block starts here, discarding any bytes from a block that was
                        // NAKed earlier.
                        recivedData = "";
                        block = "";
                    }
                } else if (this.state == 2) {
                    if (Arrays.equals(msg, DEXCOMANDS.DLE)) {
                        this.state = 3;
                    } else {
                        // recivedData collects everything the CRC covers, while block holds only
                        // the payload that goes into content.
                        recivedData = recivedData + CRC.byteArraytoString(msg);
                        block = block + CRC.byteArraytoString(msg);
                    }
                } else if (this.state == 3) {
                    // The marker after DLE decides the path. ETB means more blocks follow (states
                    // 4-5), and ETX means this is the last one (states 6-8). Anything else is
                    // NAKed and receiving restarts at idle.
                    if (Arrays.equals(msg, DEXCOMANDS.ETB)) {
                        recivedData = recivedData + CRC.byteArraytoString(msg);
                        this.state = 4;
                    } else if (Arrays.equals(msg, DEXCOMANDS.ETX)) {
                        recivedData = recivedData + CRC.byteArraytoString(msg);
                        this.state = 6;
                    } else {
                        this.dps.write(DEXCOMANDS.NAK);
                        this.state = 0;
                    }
                } else if (this.state == 4) {
                    recivedData = recivedData + CRC.byteArraytoString(msg);
                    this.state = 5;
                } else if (this.state == 5) {
                    recivedData = recivedData + CRC.byteArraytoString(msg);
                    // The two CRC bytes read in states 4 and 5 are appended after the data and
                    // ETB. The block is accepted only when CRC.crcStr over that whole string
                    // returns 0; otherwise a NAK asks the sender to repeat it.
                    int crc = CRC.crcStr(recivedData);


                    if(crc ==0) {
                        this.content = this.content + block;
                        wait(100);
                        this.dps.write(DEXCOMANDS.DLE);
                        dps.write(CRC.chartobyte(currentAck));
                        if (currentAck == '0') {
                            currentAck = '1';
                        } else if (currentAck == '1') {
                            currentAck = '0';
                        }
                        this.state = 0;
                    }
                    else{
                        wait(100);
                        this.dps.write(DEXCOMANDS.NAK);
                        this.state=0;
                    }

                } else if (this.state == 6) {
                    recivedData = recivedData + CRC.byteArraytoString(msg);
                    this.state = 7;
                } else if (this.state == 7) {
                    recivedData = recivedData + CRC.byteArraytoString(msg);
                    int crc = CRC.crcStr(recivedData);


                    if(crc ==0) {
                        this.content = this.content + block;
                        this.dps.write(DEXCOMANDS.DLE);
                        dps.write(CRC.chartobyte(currentAck));
                        // After the last block is acknowledged, the receiver waits in state 8 for
                        // EOT; any other token is NAKed and the loop returns to idle.
                        this.state = 8;
                        if (currentAck == '0') {
                            currentAck = '1';
                        } else if (currentAck == '1') {
                            currentAck = '0';
                        }

                    }
                    else{
                        this.dps.write(DEXCOMANDS.NAK);
                        this.state=0;
                    }

                }
                else if (this.state == 8 ) {
                    if(Arrays.equals(msg, DEXCOMANDS.EOT)==true){
                        return this.content;
                    }
                    else{
                        wait(100);
                        this.dps.write(DEXCOMANDS.NAK);
                        this.state=0;
                    }

                }
            } else {
                // Only empty reads count down. With the 100 ms pause, five quiet reads in a row
                // end the exchange with "false".
                this.retries--;
                wait(100);
            }
        }
        return this.Falses;
    }


    /**
     * Splits comand into pieces of at most length characters, keeping their order. For example,
     * "ABCDEFG" with length 3 gives partes 2: the loop adds "ABC" and "DEF" and leaves min 6 and
     * max 7, and since 6 < 7 the tail "G" is added. A string whose length is an exact multiple
     * gets no tail, and an empty string gives an empty list.
     */
    public static ArrayList<String> chunkstring(String comand, int length) {
        ArrayList<String> li = new ArrayList<String>();
        int longitudarray = 0;
        int striglen = comand.length();
        int partes = striglen/length;
        Log.d("DC2VMDExchange", "numero de partes del string: " + partes);
        int min=0;
        int max;
        if(striglen>length)
            max=length;
        else
            max=striglen;

        for(int i=0;i<partes;i++){
            li.add(comand.substring(min,max));
            // min stops moving once the next start would pass the end, and max is clamped to the
            // string length, so substring never goes out of range.
            if(min+length<striglen)
                min=min+length;
            if(max+length>striglen)
                max = striglen;
            else
                max=max+length;
        }

        // Summing the piece lengths shows whether a remainder shorter than length is still
        // uncovered.
        for(String s : li) {
            longitudarray= longitudarray+s.length();
        }
        if(longitudarray<striglen){
            li.add(comand.substring(min,max));
        }
        return li;
    }


    /**
     * Sends content1 as blocks and returns "true" once the peer acknowledges the final block, or
     * "false" after five empty reads in a row.
     */
    public String DC2VMDExchange(String content1) {
        byte[] msg;
        boolean flag = true;
        // Index of the block last sent; starting at -1 means the first acknowledgement selects
        // block 0.
        int iarchivo = -1;
        // A reply whose rest has not arrived yet, put before the next bytes read.
        byte[] held = null;
        ArrayList<String> datos = chunkstring(content1,this.BLOCK_SIZE);
        this.state=0;
        this.retries = 5;
        this.dps.write(DEXCOMANDS.ENQ);
        while (this.retries > 0) {
            msg = this.dps.read(256);
            if (held != null && msg != null && msg.length > 0) {
                msg = DexProtocol.join(held, msg);
                held = null;
            }
             if (msg != null && msg.length > 0|| state ==1 || state ==3 ) {
                 this.retries = 5;
                 while(flag) {
                     if (this.state == 0) {
                         Log.d("DC2VMDExchange","msg: "+byteArray2HexString(msg));
                         // A reply whose first byte is 0x10 counts as an acknowledgement frame,
                         // and its second byte is checked in state 1.
                         if (msg[0] == DEXCOMANDS.DLE2) {
                             this.state = 1;
                         }
                         else {
                         wait(100);
                         Log.d("DC2VMDExchange", "write ENQ");
                         this.dps.write(DEXCOMANDS.ENQ);
                         flag = false;
                         }
                     }
                     else if (this.state == 1) {
                         // An ack digit, ASCII '0' or '1', advances to the next block, or ends the
                         // session with EOT when the acknowledged block was the last. Any other
                         // second byte leaves iarchivo unchanged, so the same block is sent again, or
                         // the ENQ while no block has been sent.
                         // A lone 0x10 waits for its second byte.
                         if (msg.length < 2) {
                             held = msg;
                             this.state = 0;
                             flag = false;
                             continue;
                         }
                         if (msg[1] == DEXCOMANDS.ZERO || msg[1] == DEXCOMANDS.UNO) {
                             if (iarchivo == datos.size() - 1) {
                                 wait(100);
                                 this.dps.write(DEXCOMANDS.EOT);
                                 return Trues;
                             }
                             iarchivo = iarchivo + 1;
                         } else if (iarchivo < 0) {
                             wait(100);
                             this.dps.write(DEXCOMANDS.ENQ);
                             this.state = 0;
                             flag = false;
                             continue;
                         }
                         wait(100);
                         this.dps.write(DEXCOMANDS.DLE);
                         this.dps.write(DEXCOMANDS.STX);
                         Log.d("DC2VMDExchange", "state 1 write DLE");
                         Log.d("DC2VMDExchange", "write STX");
                         Log.d("DC2VMDExchange", "write data:"+byteArray2HexString(datos.get(iarchivo).getBytes()));
                         // The payload follows DLE STX; the final block moves to state 3 and all
                         // others to state 2.
                         this.dps.write(datos.get(iarchivo).getBytes());
                         if(iarchivo<datos.size()-1)
                         this.state = 2;
                         if(iarchivo==datos.size()-1)
                        this.state = 3;
                     }
                     else if (this.state == 2) {
                         this.dps.write(DEXCOMANDS.DLE);
                         this.dps.write(DEXCOMANDS.ETB);
                         String cadena = datos.get(iarchivo)+DEXCOMANDS.ETB2;
                         int crc = CRC.crcStr(cadena);
                         Log.d("DC2VMDExchange", "state 2 write DLE");
                         Log.d("DC2VMDExchange", "write ETB");
                         Log.d("DC2VMDExchange", "write data:"+byteArray2HexString(datos.get(iarchivo).getBytes()));
                         char crcLow = (char) (crc & 0xFF);
                         char crcHigh = (char) (crc >> 8);
                         this.dps.write(CRC.chartobyte(crcLow));
                         this.dps.write(CRC.chartobyte(crcHigh));

                         // Leaving the inner loop returns to reading, so the peer's
                         // acknowledgement decides the next step.
                         this.state = 0;
                         flag=false;

                     }
                     else if (this.state == 3) {
                         // The last block ends with DLE ETX, its CRC taken over the data and ETX;
                         // completion is signalled later by EOT from state 1.
                         this.dps.write(DEXCOMANDS.DLE);
                         this.dps.write(DEXCOMANDS.ETX);
                         String cadena = datos.get(iarchivo)+DEXCOMANDS.ETX2;
                         int crc = CRC.crcStr(cadena);
                         char crcLow = (char) (crc & 0xFF);
                         char crcHigh = (char) (crc >> 8);
                         this.dps.write(CRC.chartobyte(crcLow));
                         this.dps.write(CRC.chartobyte(crcHigh));
                         Log.d("DC2VMDExchange", "state 3 write DLE");
                         Log.d("DC2VMDExchange", "write ETX");
                         Log.d("DC2VMDExchange", "write CRC:"+byteArray2HexString(CRC.chartobyte(crcLow)));
                         this.state = 0;
                         flag = false;
                     }
                 }
                 flag = true;

                } else {
                 this.retries--;
                 wait(100);
                }

        }
        return this.Falses;
    }


    /**
     * Pauses the calling thread. An interrupt only cuts the pause short and is printed, and the
     * calling loops carry on.
     */
    public void wait(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * 二制数转换成16进制字符串
     * @param raw  byte[]
     * @return String
     */
    private static String byteArray2HexString(byte[] raw)
    {
        // Null or empty input yields an empty string rather than throwing.
        if (raw == null || raw.length == 0)
        {
            return "";
        }
        int i, j, k;
        int c;
        int length = raw.length;

        // Each byte becomes two uppercase hex digits, high nibble first, so {0x0A, 0xFF} gives
        // "0AFF"; j always equals i here.
        char[] buf = new char[length * 2];
        for (i = 0, j = -1; i < length; i++)
        {
            c = (raw[i] & 0xF0) >> 4;
            j++;
            k = j * 2;
            buf[k] = hexDigits[c];

            c = raw[i] & 0xF;
            buf[k + 1] = hexDigits[c];
        }

        return new String(buf);
    }

}
