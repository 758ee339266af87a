package com.dorvovan.dexlib.DexProtocol;

import android.util.Log;

import com.dorvovan.dexlib.DEXCOMANDS;
import com.dorvovan.dexlib.Utils.CRC;

import java.util.Arrays;

public class DexProtocol {
    private String TAG,TAG1,TAG2,TAG3;
    private int state;
    private String content;
    private int retries;
    private String Falses;
    private String Trues;
    private DexProtocolSend dps;
    private String handShakeData;
    /** Bytes of a frame whose rest has not arrived yet; the next read that brings data puts them first. */
    private byte[] held;

    public DexProtocol(DexProtocolSend DPS,String handShakeData) {
        this.TAG = "DexProtocol";
        this.TAG1 = "DexProtocol FirstHAndshake";
        this.TAG2 = "DexProtocol SecondHAndshake";
        this.TAG3 = "DexProtocol VMD2DCExchange";
        this.state = 0;
        this.content = "";
        this.Falses = "false";
        this.Trues = "true";
        dps=DPS;
        this.handShakeData = handShakeData;

    }

    private void write(byte[] data){
        Log.d(TAG, "write --->");
        fromByteArray(data);
        this.dps.write(data);
    }

    private byte[] read(int readLen){
        Log.d(TAG, "read <--- readLen:"+readLen);
        byte[] data = this.dps.read(readLen);
        fromByteArray(data);
        if (held != null && data != null && data.length > 0) {
            data = join(held, data);
            held = null;
        }
        return data;
    }

    /** first followed by then. */
    static byte[] join(byte[] first, byte[] then) {
        byte[] all = Arrays.copyOf(first, first.length + then.length);
        System.arraycopy(then, 0, all, first.length, then.length);
        return all;
    }

    public String firstHandshakeDCMaster() {
        this.state = 0;
        retries = 10;
        write(DEXCOMANDS.ENQ);
        while (retries > 0) {
            boolean flag = true;
            byte[] msg = read(2);
            if(msg == null || msg.length<=0){
                wait(1000);
                retries--;
                Log.d(TAG, "firstHandshakeDCMaster retries:"+retries);
                continue;
            }
                retries = 10;
                while (flag) {
                    if (this.state == 0) {
                        if (msg[0] == DEXCOMANDS.DLE[0]) {
                            this.state = 1;
                            continue;
                        }
                        if (Arrays.equals(msg,DEXCOMANDS.ENQ)) {
                            wait(100);
                            write(DEXCOMANDS.NAK);
                            flag = false;
                            continue;
                        }
                        wait(100);
                        write(DEXCOMANDS.ENQ);
                        flag = false;
                    } else if (this.state == 1) {
                        if (msg.length < 2) {
                            held = msg;
                            flag = false;
                            this.state = 0;
                        } else if (msg[1] == DEXCOMANDS.ZERO) {
                            wait(100);
                            write(DEXCOMANDS.DLE);
                            write(DEXCOMANDS.SOH);
                            byte[] comID = handShakeData.getBytes();
                            write(comID);
                            write(DEXCOMANDS.DLE);
                            write(DEXCOMANDS.ETX);
                            String crcbuild = handShakeData + DEXCOMANDS.ETX2;
                            int crc = CRC.crcStr(crcbuild);
                            char crcLow = (char) (crc & 0xFF);
                            char crcHigh = (char) (crc >> 8);

                            write(CRC.chartobyte(crcLow));
                            write(CRC.chartobyte(crcHigh));

                            flag = false;
                            wait(100);
                            this.state = 2;
                        } else {
                            wait(100);
                            flag = false;
                            this.state = 0;
                        }
                    } else if (this.state == 2) {
                        if (msg[0] == DEXCOMANDS.DLE[0]) {
                            this.state = 3;
                        } else {
                            this.state = 0;
                        }

                    }  else {
                        if (msg.length < 2) {
                            held = msg;
                            flag = false;
                            this.state = 2;
                            continue;
                        }
                        if (msg[1] == DEXCOMANDS.UNO) {
                            wait(100);
                            write(DEXCOMANDS.EOT);
                            return this.Trues;
                        }
                        if (msg[1] == DEXCOMANDS.WACK) {
                            wait(950);
                            write(DEXCOMANDS.ENQ);

                            flag = false;
                            continue;

                        } else if (msg[1] == DEXCOMANDS.ZERO) {
                            wait(950);
                            write(DEXCOMANDS.ENQ);
                            flag = false;
                            continue;
                        }
                        wait(100);
                            write(DEXCOMANDS.NAK);
                            flag = false;
                            this.state = 0;

                    }
                }
            }

        return this.Falses;
    }
    byte[] savedmsg;
    public String secondHandshakeVMDMaster() {
        Log.d("DEX","call secondHandshakeVMDMaster()");
        int  retries=10;
        int recorrido =0;
        String recivedData ="";
        int state =0;
        byte[] msg;
        while(retries>0){
            boolean flag =true;
            msg = read(64);
            if(msg!=null && msg.length>0){
                retries = 10;
                while(flag){
                    if(state == 0){
                        if(msg[0]==DEXCOMANDS.ENQ[0]){
                            wait(100);
                            write(DEXCOMANDS.DLE);
                            write(CRC.chartobyte('0'));
                            flag=false;
                        }
                        else if(msg[0]==DEXCOMANDS.EOT[0]){
                            savedmsg=msg;
                            return Trues;
                        }
                        else if(msg[0]==DEXCOMANDS.DLE[0]){
                            state=1;
                        }
                        else{
                            flag=false;
                        }
                    }
                    else if(state == 1){
                        if(msg.length>1&&msg[1]==DEXCOMANDS.SOH[0]){
                            recivedData="";
                            state=2;
                        }
                        else{
                            if(msg.length<2) held=msg;
                            state=0;
                            flag=false;
                        }
                    }
                    else if(state==2){
                        for (recorrido = 2; recorrido<msg.length;recorrido++){
                            if(msg[recorrido]==DEXCOMANDS.DLE[0]){
                                state=3;
                                break;
                            }
                            recivedData+=(char)msg[recorrido];
                        }
                        if(recorrido+3>=msg.length){
                            held=msg;
                            state=0;
                            flag=false;
                        }
                    }
                    else if(state==3){
                        if(msg[recorrido+1]==DEXCOMANDS.ETX[0]){
                            recivedData+=(char)msg[recorrido+1];
                            state=4;
                        }
                        else{
                            state=0;
                            flag=false;
                        }
                    }
                    else if(state ==4){
                        recivedData+=(char)msg[recorrido+2];
                        state=5;
                    }
                    else{
                        recivedData+=(char)msg[recorrido+3];
                        int crc = CRC.crcStr(recivedData);
                        if(crc==0){
                            wait(100);
                            write(DEXCOMANDS.DLE);
                            write(CRC.chartobyte('1'));
                            flag=false;
                        }
                        else{
                            write(DEXCOMANDS.NAK);
                            flag=false;
                        }
                        state=0;

                    }
                }
            }
            else{
                retries--;
                Log.d("DEX","second handshake retries:"+retries);
                wait(1000);
            }
        }
        return Falses;
    }

    public String VMD2DCExchange() {
        String recivedData;
        byte[] msg;
        String block = "";
        recivedData = "";
        state=0;
        retries = 500;
        int recorrido = 0;
        boolean savedMsg = false;
        if(savedmsg.length>1&&savedmsg[1]==DEXCOMANDS.ENQ[0])
            savedMsg = true;
        char currentAck = '0';
        while(retries>0){
            boolean flag = true;
            wait(500);
            msg = read(256);
            if(savedMsg){
                savedMsg = false;
                msg = new byte[1];
                msg[0]=savedmsg[1];
            }
            if(msg ==null || msg.length<=0){
                retries--;
                wait(1000);
                continue;
            }
            savedMsg=false;
            retries = 5;
            while(flag){

                if(this.state == 0){
                    if(msg[0]==DEXCOMANDS.ENQ[0]){
                        wait(100);
                        write(DEXCOMANDS.DLE);
                        write(CRC.chartobyte(currentAck));
                        if (currentAck == '0') {
                            currentAck = '1';
                        } else if (currentAck == '1') {
                            currentAck = '0';
                        }
                        flag = false;
                    }
                    else if(msg[0]==DEXCOMANDS.DLE[0]){
                        this.state=1;
                    }
                    else{
                        retries=retries-1;
                        flag=false;
                    }

                }
                else if(this.state==1){
                    if(msg.length>1&&msg[1]==DEXCOMANDS.STX[0]){
                        this.state=2;
                        recivedData = "";
                        block="";
                    }
                    else{
                        if(msg.length<2) held=msg;
                        this.state=0;
                        flag=false;
                    }
                }
                else if(this.state==2){
                    if (msg.length > 2) {
                        for (recorrido = 2; recorrido < msg.length; recorrido++) {
                            if (msg[recorrido] == DEXCOMANDS.DLE[0]) {
                                this.state = 3;
                                break;
                            } else if (recorrido == msg.length - 1) {
                                held = msg;
                                this.state = 0;
                                flag = false;
                            } else {
                                recivedData = recivedData + (char) msg[recorrido];
                                block = block + (char) msg[recorrido];
                            }
                        }
                     }
                    else {
                            retries = retries - 1;
                            held = msg;
                            this.state = 0;
                            flag = false;
                    }
                }
                else if (this.state == 3) {
                        try {
                            if (recorrido + 3 >= msg.length) {
                                held = msg;
                                this.state = 0;
                                flag = false;
                            } else if (msg[recorrido+1] == DEXCOMANDS.ETB[0]) {
                                recivedData = recivedData + (char) msg[recorrido + 1];
                                this.state = 4;
                            } else if (msg[recorrido + 1] == DEXCOMANDS.ETX[0]) {
                                recivedData = recivedData + (char) msg[recorrido + 1];
                                this.state = 6;
                            } else {
                                write(DEXCOMANDS.NAK);
                                this.state = 0;
                                flag = false;
                            }
                        }catch (Exception e){
                            return Falses;
                        }
                } else if (this.state == 4) {
                    recivedData = recivedData + (char) msg[recorrido + 2];
                    this.state = 5;
                }
                else if (this.state == 5) {
                    recivedData = recivedData + (char) msg[recorrido + 3];
                    int crc = CRC.crcStr(recivedData);

                    if(crc ==0) {
                        content = content + block;
                        wait(100);
                        write(DEXCOMANDS.DLE);
                        write(CRC.chartobyte(currentAck));
                        if (currentAck == '0') {
                            currentAck = '1';
                        } else if (currentAck == '1') {
                            currentAck = '0';
                        }
                        this.state = 0;
                        flag = false;
                    }
                    else{
                        wait(100);
                        write(DEXCOMANDS.NAK);
                        flag=false;
                        this.state=0;
                    }

                } else if (this.state == 6) {
                    recivedData = recivedData + (char) msg[recorrido + 2];
                    state = 7;
                } else if (this.state == 7) {
                    recivedData = recivedData + (char) msg[recorrido + 3];
                    int crc = CRC.crcStr(recivedData);

                    if(crc ==0) {
                        flag=false;
                        content = content + block;
                        write(DEXCOMANDS.DLE);
                        write(CRC.chartobyte(currentAck));
                        this.state = 8;
                        if (currentAck == '0') {
                            currentAck = '1';
                        } else if (currentAck == '1') {
                            currentAck = '0';
                        }

                    }
                    else{
                        write(DEXCOMANDS.NAK);
                        flag=false;
                        this.state=0;
                    }

                }
                else if (this.state == 8 ) {
                    if(Arrays.equals(msg, DEXCOMANDS.EOT)==true){
                        Log.d("DEX","content:"+content);
                        return content;
                    }
                    else{
                        wait(100);
                        write(DEXCOMANDS.NAK);
                        flag=false;
                        this.state=0;
                    }

                }

            }
        }
        return Falses;
    }
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static void fromByteArray(byte[] data){

        if (data == null) return;
        StringBuffer sb = new StringBuffer();
        sb.append(" ASCII data: ");
        for (int i = 0; i < data.length; i++) {
            try {
                switch( data[i] ){
                    case 0x0D: sb.append("[CR]");
                        break;
                    case 0x0A: sb.append("[LF]");
                        break;
                    case 0x02: sb.append("[STX]");
                        break;
                    case 0x03: sb.append("[ETX]");
                        break;
                    case 0x04: sb.append("[EOT]");
                        break;
                    case 0x05: sb.append("[ENQ]");
                        break;
                    case 0x15: sb.append("[NAK]");
                        break;
                    case 0x01: sb.append("[SOH]");
                        break;
                    case 0x10: sb.append("[DLE]");
                        break;
                    case 0x16: sb.append("[SYN]");
                        break;
                    case 0x17: sb.append("[ETB]");
                        break;
                    default:
                        sb.append(String.format(" %x", data[i]));
                }
            } catch (Exception ex) {
                sb.append(" ");
            }
        }
        Log.e("", sb.toString());
    }


    public void wait(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void onFinish() {
        this.retries = 0;
    }
}
