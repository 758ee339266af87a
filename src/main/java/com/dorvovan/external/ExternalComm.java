/*
 * Builds command frames for an external device, writes them through a CommInterface, and polls the
 * link until replies arrive, parse, time out or are cancelled. Outgoing frames are assembled by
 * the form* methods from an ExternalFrameData. Incoming bytes gather in a ByteBuffer and go
 * through a byte-by-byte state machine in parseFrame. The two-frame exchanges clear mRecvCmdFrame
 * and mRecvTextFrame, run an extPinPadComm variant that fills them, and then map the command bytes
 * of those frames to return codes. Because every exchange shares these fields and mIsCancel, a
 * reply is only meaningful until the next send or receive call on the same object.
 */
package com.dorvovan.external;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

public class ExternalComm {
  /**
   * The link used for every read and write; the send methods open it, and the three-argument
   * exchange methods close it again when they finish.
   */
  private CommInterface mComm;
  /**
   * Rebuilt by every send method just before it is passed to a form* method, so it only holds the
   * last frame sent.
   */
  private ExternalFrameData mSendFrameData;
  /**
   * Filled by receiveTextFrame and then read by sectionFrameData to copy out the reply payload.
   */
  private ExternalFrameData mTextFrame;
  private ExternalFrameData mAckFrame;
  /**
   * First frame with a valid checksum found by the one-argument parseFrame; exchanges set it to
   * null first, so null afterwards means no full frame was parsed.
   */
  private ExternalFrameData mRecvCmdFrame;
  /**
   * Second valid frame found by the one-argument parseFrame; the waiting exchange keeps reading
   * until this is non-null.
   */
  private ExternalFrameData mRecvTextFrame;

  /**
   * Frames with this id carry no length, data or trailing 0x03 byte, so both parsers jump from the
   * command byte straight to the checksum step.
   */
  private static final byte CMD_FRAME = 0x13;
  private static final byte FRAME_CMD_ERR = (byte) 0xF3;
  private static final byte FRAME_CMD_OK = (byte) 0xF4;
  private static final byte FRAME_CMD_PIN_INPUT_OK = (byte) 0xE5;
  private static final byte FRAME_CMD_PIN_CANCEL = (byte) 0xBC;
  private static final byte FRAME_CMD_PIN_ENCRYPT_ERR = (byte) 0xE4;
  private static final byte FRAME_DATA_ERR = 0x2F;
  private static final byte FRAME_ACK_OK = 0x20;

  /**
   * Set only by cancel() and cleared at the start of every receive loop; it is polled once per
   * loop pass, so a cancel takes effect after the current sleep and read.
   */
  private volatile boolean mIsCancel;

  public ExternalComm(CommInterface comm) {
    mComm = comm;
  }

  /**
   * Makes whichever receive loop is running return -6 on its next pass; a cancel issued before a
   * loop starts is lost, because the loop clears the flag on entry.
   */
  public void cancel() {
    LogUtils.debug("cancel read");
    mIsCancel = true;
  }

  /**
   * 解析外设发送过来的指令
   *
   * @param buf       接收数据buffer
   * @param valueInfo 参数再赋值到该结构体里边
   * @return 0：数据正常 负数：失败
   *          -99代表接收的数据不完全 继续接收
   */
  private int parseFrame(ByteBuffer buf, ExternalFrameData valueInfo) {
    // State machine over the buffered bytes: step 0 looks for 0x01, step 1 takes the frame id,
    // step 2 the command, step 3 the length, step 4 the data, step 5 the 0x03 byte and step 6
    // compares the checksum with getSum().
    byte data;
    int rxLen = 0;
    int step = 0;
    int j = 0;
    int i = 0;
    byte[] tmp = null;
    boolean sumOk = false;

    if (null == buf) {
      return -2;
    }
    // flip switches the buffer from writing to reading over the bytes the caller put; the caller's
    // buffer is left in read mode.
    buf.flip();

    while (buf.hasRemaining()) {
      data = buf.get();
      switch (step) {
        case 0:
          if (data == 0x01) {
            valueInfo.setSoh(data);
            step++;
          } else {
            LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step));
            // compact then flip drops the bytes already read, rejected byte included, and keeps
            // the unread ones readable from position 0, so the scan goes on with the next byte.
            buf.compact();
            buf.flip();
          }
          break;

        case 1:
          // Repeated 0x01 bytes are skipped here, so a run like 0x01 0x01 0x12 still takes 0x12 as
          // the frame id.
          if (data == 0x01) {
            break;
          } else if (data != 0x12 && data != CMD_FRAME && data != 0x15) {
            LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step));
            buf.compact();
            buf.flip();
          } else {
            valueInfo.setFrameId(data);
            step++;
          }
          break;

        case 2:
          valueInfo.setCmd(data);
          if (valueInfo.getFrameId() == CMD_FRAME) {
            step = 6;
          } else {
            rxLen =0 ;
            j = 0;
            i = 0;
            step++;
          }
          break;

        case 3:
          if (valueInfo.getFrameId() == (byte) 0x15) {
            // For frame id 0x15 the length is two bytes, high byte first; for example 0x01 then
            // 0x04 gives 260, and the first byte only sets j to 1 before waiting for the second.
            rxLen = (rxLen << 8) | (data & 0xFF);
            j++;

            if (j < 2) {
              break;
            }
          } else {
            rxLen = data & 0x000000ff;
          }
          // For command 0xDD the first payload byte is read directly as the extension command and
          // removed from the count; for example, length 5 yields the extension byte plus 4 data
          // bytes.
          if (valueInfo.getCmd() == (byte) 0xDD) {
            LogUtils.debug("buffer.remaining:{}", buf.remaining());
            if (buf.remaining() > 0) {
              valueInfo.setExtCmd(buf.get());
            }
            rxLen = rxLen - 1;
          }
          // Only reachable when a 0xDD frame declares length 0, since one byte was subtracted for
          // the extension command.
          if (rxLen < 0) {
            LogUtils.debug("命令解析失败");
            return -1;
          }
          tmp = new byte[rxLen];
          i = 0;
          step++;
          // A zero-length frame skips the data step and expects the 0x03 byte next, with an empty
          // array as its data.
          if (rxLen == 0) {
            valueInfo.setData(tmp);
            step++;
          }
          break;

        case 4:
          tmp[i] = data;
          i++;
          if (i >= rxLen) {
            step++;
            i = 0;
            valueInfo.setData(tmp);
          }
          break;

        case 5:
          if (data == 0x03) {
            valueInfo.setEtx(data);
            step++;
          } else {
            // Any byte other than 0x03 restarts the search for 0x01 at step 0; fields already set
            // on valueInfo stay as they were.
            step = 0;
            buf.compact();
            buf.flip();
          }
          break;

        case 6:
          // On a match the step stays 6, so the method returns 0 once the buffer is used up.
          if (valueInfo.getSum() == data) {
            sumOk = true;
            break;
          } else {
            LogUtils.debug("命令解析失败");
            LogUtils.debug(String.format(Locale.US, "收到 0x%02x；计算 0x%02x", data, valueInfo.getSum()));
            buf.compact();
            buf.flip();
            return -1;
          }

        default:
          break;
      }
    }

    // -99 when the bytes run out before a frame's checksum matched, so the caller can read more.
    return sumOk ? 0 : -99;
  }

  /**
   * Polls every 50 ms until at least 8 bytes are buffered, then parses them into mAckFrame;
   * returns -3 on timeout (0 waits forever), -6 on cancel, -1 on read error or a FRAME_DATA_ERR
   * command, and otherwise the parse result.
   */
  public int receiveAckFrame(int timeoutMs) {
    mIsCancel = false;
    int nReadLen;
    byte[] recvTmpData = new byte[16];
    ByteBuffer allocate = ByteBuffer.allocate(64);
    int parseRet;
    long timeStart;
    // Each read asks only for the bytes still missing from 8; after a 5-byte read, the next read
    // requests 3.
    int readlen = 8;

    mAckFrame = new ExternalFrameData();

    timeStart = System.currentTimeMillis();
    while (true) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      if (timeoutMs > 0 && System.currentTimeMillis() > (timeStart + timeoutMs)) {
        return -3;
      }

      if (mIsCancel) {
        return -6;
      }

      nReadLen = mComm.commRead(recvTmpData, readlen);
      if (nReadLen == 0) {
        continue;
      } else if (nReadLen == -1) {
        return -1;
      }
      // Buffer overflow clears all collected bytes instead of failing, so reading starts again
      // from an empty buffer.
      if (allocate.capacity() < allocate.position() + nReadLen) {
        allocate.clear();
      }

      allocate.put(Arrays.copyOfRange(recvTmpData, 0, nReadLen));

      LogUtils.error("ACK 接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(recvTmpData, 0, nReadLen)));
      if (allocate.position() >= 8)
        break;

      LogUtils.debug("当前数据长度：{}", allocate.position());
      readlen = 8 - allocate.position();
    }

    parseRet = parseFrame(allocate, mAckFrame);
    // A failed parse is only logged here; the command check below still runs on whatever fields
    // were set.
    if (parseRet != 0)
      LogUtils.debug("receive failed");

    if (mAckFrame.getCmd() == FRAME_DATA_ERR) {
      LogUtils.debug("receive failed");
      return -1;
    }

    return parseRet;
  }

  /**
   * Polls every 100 ms until the bytes read hold a whole frame, parsed into mTextFrame; a
   * positive len sets the read size, otherwise 128 bytes are requested.
   */
  public int receiveTextFrame(int timeoutMs, int len) {
    mIsCancel = false;
    int nReadLen;
    byte[] recvTmpData = new byte[128];
    ByteBuffer allocate = ByteBuffer.allocate(0x400);
    int parseRet;
    long timeStart;
    if (len > 0) {
      recvTmpData = new byte[len];
    }

    mTextFrame = new ExternalFrameData();

    timeStart = System.currentTimeMillis();
    while (true) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      if (timeoutMs > 0 && System.currentTimeMillis() > (timeStart + timeoutMs)) {
        return -3;
      }

      if (mIsCancel) {
        return -6;
      }

      nReadLen = mComm.commRead(recvTmpData, recvTmpData.length);
      if (nReadLen == 0) {
        continue;
      } else if (nReadLen == -1) {
        return -1;
      }
      if (allocate.capacity() < allocate.position() + nReadLen) {
        allocate.clear();
      }

      allocate.put(Arrays.copyOfRange(recvTmpData, 0, nReadLen));

      LogUtils.error("TEXT 接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(recvTmpData, 0, nReadLen)));
      // A cut-short frame gives -99: its bytes stay in the buffer and the next read is appended,
      // as in extPinPadComm.
      parseRet = parseFrame(allocate, mTextFrame);
      if (mTextFrame.getCmd() == FRAME_DATA_ERR) {
        LogUtils.debug("received failed");
        return -1;
      }

      if (parseRet != -99)
        break;
      allocate.rewind();
      allocate.compact();
    }

    return parseRet;
  }

  /**
   * Writes sendBuf if given and then polls every 30 ms, with the timeout in milliseconds,
   * gathering bytes until the one-argument parseFrame sees complete frames and fills mRecvCmdFrame
   * and mRecvTextFrame. Being synchronized, it blocks a second exchange on this object until the
   * first ends; the link is never opened or closed here.
   */
  public synchronized int extPinPadComm(byte[] sendBuf, int timeout) {
    LogUtils.debug("extPinPadComm timeout:{}", timeout);
    mIsCancel = false;
    int nReadLen;
    byte[] recvTmpData = new byte[512];
    ByteBuffer allocate = ByteBuffer.allocate(0x400);
    int i;
    int parseRet;
    long timeStart;

    allocate.clear();

    if (sendBuf != null) {

      LogUtils.error("send: {}", ByteUtils.byteArray2HexString(sendBuf));

      // A write count of zero or less is a failure; a short positive count is accepted.
      i = mComm.commWrite(sendBuf, sendBuf.length);
      if (i <= 0) {
        LogUtils.debug("commWrite {}", i);
        return -1;
      }
    }

    timeStart = System.currentTimeMillis();
    LogUtils.debug("timeId:{}", timeStart);

    while (true) {
      try {
        Thread.sleep(30);
      } catch (InterruptedException e) {
        LogUtils.error("InterruptedException--");
      }

      if (timeout > 0 && System.currentTimeMillis() > (timeStart + timeout)) {
        LogUtils.error("timeout");
        return -3;
      }

      if (mIsCancel) {
        LogUtils.debug("cancel read");
        return -6;
      }

      nReadLen = mComm.commRead(recvTmpData, recvTmpData.length);
      if (nReadLen == 0) {
        continue;
      } else if (nReadLen == -1) {
        return -1;
      }
      if (allocate.capacity() < allocate.position() + nReadLen) {
        allocate.clear();
      }
      allocate.put(Arrays.copyOfRange(recvTmpData, 0, nReadLen));

      LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(recvTmpData, 0, nReadLen)));

      // Fewer than 8 bytes can't hold a frame worth parsing yet, so the loop keeps reading.
      if (allocate.position() < 8) {
        LogUtils.debug("当前数据长度：{}", allocate.position());
        continue;
      }

      parseRet = parseFrame(allocate);
      LogUtils.debug("parseFrame ret:{}", parseRet);
      // -99 means the declared length runs past the buffered bytes, and 0 without a frame means
      // the bytes held only part of one or none; both keep reading, every other result ends the
      // loop.
      if (parseRet != -99 && (parseRet == -1 || mRecvCmdFrame != null))
        break;

      // rewind puts position back at 0 and compact moves the bytes up to the limit to the front,
      // ready for more writing; with 8 bytes buffered, the next 4 land at 8 to 11 and the next
      // parse rescans all 12.
      allocate.rewind();
      allocate.compact();
    }

    // Parsing may have left mRecvCmdFrame null, hence the check before its command is read.
    if (mRecvCmdFrame != null) {
      if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) {
        LogUtils.debug("received failed");
        return -1;
      }
    }

    return parseRet;
  }


  /**
   * Reopens the link, writes sendBuf, polls every 200 ms with the timeout in seconds, and parses
   * each read. It keeps reading until a first frame is parsed and, when isWaitResp is set, until a
   * second frame lands in mRecvTextFrame, and it always clears and closes the link on the way out
   * except on the early -1 returns.
   */
  private synchronized int extPinPadComm(byte[] sendBuf, int timeoutSec, boolean isWaitResp) throws NullPointerException {
    LogUtils.debug("extPinPadComm timeout:{} isWaitResp:{}", timeoutSec, isWaitResp);
    mIsCancel = false;
    int nReadLen;
    int ReadTotalLen = 0;
    byte[] recvTmpData = new byte[128];
    ByteBuffer allocate = ByteBuffer.allocate(0x400);
    int i;
    int parseRet;
    long timeStart;

    // Clearing, closing and reopening gives every exchange a fresh link with no bytes left over
    // from an earlier one.
    mComm.commClearBuffer();
    mComm.commClose();
    i = mComm.commOpen();
    if (i != 0) {
      LogUtils.debug("commOpen {}", i);
      return -1;
    }

    if (sendBuf != null) {

      LogUtils.error("发送: {}", ByteUtils.byteArray2HexString(sendBuf));

      i = mComm.commWrite(sendBuf, sendBuf.length);
      LogUtils.debug("commWrite {}", i);
      if (i <= 0) {
        LogUtils.debug("commWrite {}", i);
        return -1;
      }
    }

    timeStart = System.currentTimeMillis();
    while (true) {

      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      // Seconds become milliseconds here; for example, 30 gives 30000 ms.
      if (timeoutSec > 0 && System.currentTimeMillis() > (timeStart + timeoutSec * 1000)) {
        parseRet = -3;
        break;
      }
      if (mIsCancel) {
        parseRet = -6;
        break;
      }
      LogUtils.debug("data length:{}", recvTmpData.length);
      nReadLen = mComm.commRead(recvTmpData, recvTmpData.length);
      LogUtils.debug("dataLen:{}", nReadLen);
      if (nReadLen == 0) {
        continue;
      } else if (nReadLen == -1) {
        parseRet = -1;
        break;
      }
      if (allocate.capacity() < allocate.position() + nReadLen) {
        allocate.clear();
      }
      allocate.put(Arrays.copyOfRange(recvTmpData, 0, nReadLen));

      // Running count of bytes read since the call began, used only to slice the buffer's backing
      // array for the log.
      ReadTotalLen = ReadTotalLen + nReadLen;

      LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(allocate.array(), 0, ReadTotalLen)));
      // A partial first frame (0 or -99 with no frame yet) is read on; once a frame is parsed, a
      // -99 for a partial second frame ends the loop when isWaitResp is false and is returned.
      parseRet = parseFrame(allocate);

      if (mRecvCmdFrame != null) {
        if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) {
          LogUtils.debug("received failed");
          return -1;
        }
      }

      // While a frame is still awaited, the bytes not yet parsed stay in the buffer (parseFrame
      // has dropped whole frames and rejected bytes) and the next read is appended to them.
      if ((parseRet != -1 && null == mRecvCmdFrame) || (isWaitResp && null == mRecvTextFrame)) {//wait response
        allocate.rewind();
        allocate.compact();
        Arrays.fill(recvTmpData, (byte) 0);
      } else {
        break;
      }
    }

    mComm.commClearBuffer();
    mComm.commClose();
    return parseRet;
  }


  /**
   * Same exchange as the three-argument extPinPadComm, but it polls every 100 ms and holds back a
   * first read of exactly 8 bytes so that it is parsed together with the bytes that follow.
   */
  private synchronized int extPinPadCommForMac(byte[] sendBuf, int timeoutSec, boolean isWaitResp) throws NullPointerException {
    mIsCancel = false;
    int nReadLen;
    int ReadTotalLen = 0;
    byte[] recvTmpData = new byte[128];
    ByteBuffer allocate = ByteBuffer.allocate(0x400);
    int i;
    int parseRet;
    long timeStart;

    mComm.commClearBuffer();
    mComm.commClose();
    i = mComm.commOpen();
    if (i != 0) {
      LogUtils.debug("commOpen {}", i);
      return -1;
    }

    if (sendBuf != null) {
      LogUtils.error("发送: {}", ByteUtils.byteArray2HexString(sendBuf));

      i = mComm.commWrite(sendBuf, sendBuf.length);
      if (i <= 0) {
        LogUtils.debug("commWrite {}", i);
        return -1;
      }
    }

    timeStart = System.currentTimeMillis();
    while (true) {

      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      if (timeoutSec > 0 && System.currentTimeMillis() > (timeStart + timeoutSec * 1000)) {
        parseRet = -3;
        break;
      }
      if (mIsCancel) {
        parseRet = -6;
        break;
      }
      LogUtils.debug("data length:{}", recvTmpData.length);
      nReadLen = mComm.commRead(recvTmpData, recvTmpData.length);
      LogUtils.debug("dataLen:{}", nReadLen);
      if (nReadLen == 0) {
        continue;
      } else if (nReadLen == -1) {
        parseRet = -1;
        break;
      }
      if (allocate.capacity() < allocate.position() + nReadLen) {
        allocate.clear();
      }

      // 首次只收到8字节时先缓存，继续接收剩余数据
      if (nReadLen == 8 && ReadTotalLen == 0) {
        LogUtils.error("receive again");
        allocate.put(Arrays.copyOfRange(recvTmpData, 0, nReadLen));
        // After this ReadTotalLen is non-zero, so only the very first read is ever held back;
        // later 8-byte reads are parsed at once.
        ReadTotalLen = ReadTotalLen + nReadLen;
        LogUtils.error("接收1: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(recvTmpData, 0, ReadTotalLen)));
        continue;
      }

      allocate.put(Arrays.copyOfRange(recvTmpData, 0, nReadLen));

      ReadTotalLen = ReadTotalLen + nReadLen;

      LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(allocate.array(), 0, ReadTotalLen)));
      parseRet = parseFrame(allocate);

      if (mRecvCmdFrame != null && mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) {
        LogUtils.debug("received failed");
        return -1;
      }

      if ((parseRet != -1 && null == mRecvCmdFrame) || (isWaitResp && null == mRecvTextFrame)) {//wait response
        allocate.rewind();
        allocate.compact();
        Arrays.fill(recvTmpData, (byte) 0);
      } else {
        break;
      }
    }

    mComm.commClearBuffer();
    mComm.commClose();
    return parseRet;
  }

  /**
   * 解析外设发送过来的指令
   *
   * @param buf       接收数据buffer
   *
   * @return 0：数据正常 负数：失败
   *          -99代表接收的数据不完全 继续接收
   */
  private int parseFrame(ByteBuffer buf) {
    // Same state machine as the two-argument parseFrame, but it builds its own frame objects,
    // checks that a frame's bytes have all arrived before reading its data, compares with
    // getSum2(), and can store two frames from one buffer. The first valid frame becomes
    // mRecvCmdFrame and the next becomes mRecvTextFrame.
    byte data;
    int rxLen = 0;
    int step = 0;
    int j = 0;
    int i = 0;
    byte[] tmp = null;
    ExternalFrameData valueInfo = new ExternalFrameData();

    if (null == buf) {
      return -2;
    }
    buf.flip();

    while (buf.hasRemaining()) {
      data = buf.get();
      switch (step) {
        case 0:
          if (data == 0x01) {
            valueInfo.setSoh(data);
            step++;
          } else {
            LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step));
            buf.compact();
            buf.flip();
          }
          break;

        case 1:
          if (data == 0x01) {
            break;
          } else if (data != 0x12 && data != CMD_FRAME && data != 0x15) {
            LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step));
            buf.compact();
            buf.flip();
          } else {
            valueInfo.setFrameId(data);
            step++;
          }
          break;

        case 2:
          valueInfo.setCmd(data);
          if (valueInfo.getFrameId() == CMD_FRAME) {
            step = 6;
          } else {
            rxLen =0 ;
            j = 0;
            i = 0;
            step++;
          }
          break;

        case 3:
          if (valueInfo.getFrameId() == (byte) 0x15) {
            rxLen = (rxLen << 8) | (data & 0xFF);
            j++;

            if (j < 2) {
              break;
            }
          } else {
            rxLen = data & 0x000000ff;
          }
          LogUtils.debug("rxLen = {}", rxLen);
          LogUtils.debug("buffer length:{}", buf.remaining());
          LogUtils.debug("limit:{} position:{} capacity:{} mark:{}", buf.limit(), buf.position(), buf.capacity(), buf.mark());
          // The +2 covers the 0x03 byte and the checksum after the data; a length of 4 with only 5
          // bytes left returns -99 so the caller reads more.
          if ((rxLen + 2) > buf.remaining()) {
            LogUtils.error("The current data has not been received completely, Continue receive!");
            return -99;
          }
          if (valueInfo.getCmd() == (byte) 0xDD) {
            // No remaining-bytes check is needed here because the test above already proved the
            // whole frame is buffered.
            valueInfo.setExtCmd(buf.get());
            rxLen = rxLen - 1;
          }
          if (rxLen < 0) {
            LogUtils.debug("命令解析失败");
            return -1;
          }
          tmp = new byte[rxLen];
          i = 0;
          step++;
          if (rxLen == 0) {
            valueInfo.setData(tmp);
            step++;
          }
          break;

        case 4:
          tmp[i] = data;
          i++;
          if (i >= rxLen) {
            step++;
            i = 0;
            valueInfo.setData(tmp);
          }
          break;

        case 5:
          if (data == 0x03) {
            valueInfo.setEtx(data);
            step++;
          } else {
            step = 0;
            buf.compact();
            buf.flip();
          }
          break;

        case 6:
          if (valueInfo.getSum2() == data) {
            // 第一帧为命令帧，之后的为应答帧
            if (mRecvCmdFrame == null) {
              // A new object is made after storing the first frame so the next parse does not
              // overwrite it; on the other branch no new object is made, so any later frame is
              // parsed into the object mRecvTextFrame already holds.
              mRecvCmdFrame = valueInfo;
              valueInfo = new ExternalFrameData();
            } else
              mRecvTextFrame = valueInfo;

            step = 0;
            // The frame's bytes leave the buffer, so what a caller keeps for the next read starts
            // after the last whole frame.
            buf.compact();
            buf.flip();
            // Resetting to step 0 and continuing lets one call pick up a command frame and a reply
            // frame that arrive in the same buffer.
            continue;
          } else {
            LogUtils.debug("命令解析失败");
            LogUtils.debug(String.format(Locale.US, "收到 0x%02x；计算 0x%02x", data, valueInfo.getSum()));
            buf.compact();
            buf.flip();
            return -1;
          }

        default:
          break;
      }
    }

    return 0;
  }

  /**
   * 组装数据包
   *
   * @param frameData 需要组装的数据结构
   * @return 返回组装后的byte[] 失败为null
   */
  private byte[] formFrameData(ExternalFrameData frameData) {

    // Lays out four copies of the start byte, the frame id, the command, an optional length plus
    // data, a 0x03 byte for frame ids 0x10, 0x15 and 0x12, and the checksum; with frame id 0x12
    // and 3 data bytes the result is 4+1+1+1+3+1+1 = 12 bytes.
    int i = 0;
    byte[] buf = new byte[2048];

    if (frameData == null) {
      return null;
    }
    Arrays.fill(buf, 0, 4, frameData.getSoh());
    i += 4;

    buf[i] = frameData.getFrameId();
    i += 1;

    buf[i] = frameData.getCmd();
    i += 1;

    // Null data means no length byte at all, not a zero length.
    if (frameData.getData() != null) {
      // Command 0xDC uses a two-byte length, high byte first; every other command uses one byte,
      // which holds lengths up to 255.
      if (frameData.getCmd() == (byte) 0xDC) {
        buf[i] = (byte) ((frameData.getData().length >> 8) & 0xFF);
        i += 1;
        buf[i] = (byte) (frameData.getData().length & 0xFF);
        i += 1;
      } else {
        buf[i] = (byte) frameData.getData().length;
        i += 1;
      }
      System.arraycopy(frameData.getData(), 0, buf, i, frameData.getData().length);
      i += frameData.getData().length;
    }

    if (frameData.getFrameId() == (byte) 0x10 || frameData.getFrameId() == (byte) 0x15 || frameData.getFrameId() == (byte) 0x12) {
      buf[i] = frameData.getEtx();
      i += 1;
    }

    // The checksum comes from the frame object and is read last, after all the fields it may cover
    // have been set.
    buf[i] = frameData.getSum();
    i += 1;

    return Arrays.copyOf(buf, i);
  }

  /**
   * 组装扩展命令数据包
   *
   * @param frameData 需要组装的数据结构
   * @return 返回组装后的byte[] 失败为null
   */
  private byte[] formExtendFrameData(ExternalFrameData frameData) {

    // Like formFrameData, but the length always counts the extension-command byte; for example, 10
    // data bytes are sent with length value 11. The buffer is sized 32 plus the data length,
    // leaving room for the header and trailer.
    int i = 0;
    int dataLen = 0;
    byte[] sendBuf;

    if (frameData == null) {
      return null;
    }

    if (frameData.getData() == null) {
      sendBuf = new byte[32];
    } else {
      dataLen = frameData.getData().length;
      sendBuf = new byte[32 + dataLen];
    }

    Arrays.fill(sendBuf, 0, 4, frameData.getSoh());
    i += 4;

    sendBuf[i] = frameData.getFrameId();
    i += 1;

    sendBuf[i] = frameData.getCmd();
    i += 1;

    if (dataLen != 0) {
      LogUtils.debug("real data len:{}", dataLen);
      // Frame id 0x15 takes a two-byte length from short2ByteArrayHigh; other ids take one byte.
      if (frameData.getFrameId() == (byte) 0x15) {
        byte[] lenShort = ByteUtils.short2ByteArrayHigh((short) (dataLen + 1));
        sendBuf[i] = lenShort[0];
        i += 1;
        sendBuf[i] = lenShort[1];
        i += 1;
      } else {
        sendBuf[i] = (byte) (dataLen + 1);
        i += 1;
      }
    } else {
      // With no data the length is the single byte 1, covering only the extension command,
      // whatever the frame id.
      sendBuf[i] = 1;
      i += 1;
    }

    sendBuf[i] = frameData.getExtCmd();
    i += 1;

    if (dataLen != 0) {
      System.arraycopy(frameData.getData(), 0, sendBuf, i, frameData.getData().length);
      i += frameData.getData().length;
    }

    if (frameData.getFrameId() == (byte) 0x10 || frameData.getFrameId() == (byte) 0x15 || frameData.getFrameId() == (byte) 0x12) {
      sendBuf[i] = frameData.getEtx();
      i += 1;
    }

    sendBuf[i] = frameData.getSum();
    i += 1;

    return Arrays.copyOf(sendBuf, i);
  }

  /**
   * 组装扩展命令数据包，校验字节由 getSumForDBCommand() 计算。
   * 帧ID为0x15时长度为两个字节，否则为一个字节。
   *
   * @param frameData 需要组装的数据结构
   * @return 返回组装后的byte[] 失败为null
   */
  private byte[] formExtendFrameData2(ExternalFrameData frameData) {

    int i = 0;
    int dataLen = 0;
    byte[] sendBuf;

    if (frameData == null) {
      return null;
    }

    if (frameData.getData() == null) {
      sendBuf = new byte[32];
    } else {
      dataLen = frameData.getData().length;
      sendBuf = new byte[32 + dataLen];
    }

    Arrays.fill(sendBuf, 0, 4, frameData.getSoh());
    i += 4;

    sendBuf[i] = frameData.getFrameId();
    i += 1;

    sendBuf[i] = frameData.getCmd();
    i += 1;

    if (dataLen != 0) {
      LogUtils.debug("real data len:{}", dataLen);
      if (frameData.getFrameId() == (byte) 0x15) {
        byte[] lenShort = ByteUtils.short2ByteArrayHigh((short) (dataLen + 1));
        sendBuf[i] = lenShort[0];
        i += 1;
        sendBuf[i] = lenShort[1];
        i += 1;
      } else {
        sendBuf[i] = (byte) (dataLen + 1);
        i += 1;
      }
    } else {
      sendBuf[i] = 1;
      i += 1;
    }

    sendBuf[i] = frameData.getExtCmd();
    i += 1;

    if (dataLen != 0) {
      System.arraycopy(frameData.getData(), 0, sendBuf, i, frameData.getData().length);
      i += frameData.getData().length;
    }

    if (frameData.getFrameId() == (byte) 0x10 || frameData.getFrameId() == (byte) 0x15 || frameData.getFrameId() == (byte) 0x12) {
      sendBuf[i] = frameData.getEtx();
      i += 1;
    }

    // The only difference from formExtendFrameData is this checksum, taken from
    // getSumForDBCommand().
    sendBuf[i] = frameData.getSumForDBCommand();
    i += 1;

    return Arrays.copyOf(sendBuf, i);
  }

  /**
   * Copies src to the start of dest and leaves the rest of dest untouched; returns -1 and copies
   * nothing when src is longer than dest.
   */
  private static int copyFrameData(byte[] src, byte[] dest) {
    if (src.length > dest.length) {
      LogUtils.debug("data length {} exceeds buffer length {}", src.length, dest.length);
      return -1;
    }
    System.arraycopy(src, 0, dest, 0, src.length);
    return 0;
  }

  /**
   * 分割发送数据 发送、接收ACK确认、接收应答、返回数据
   *
   * @param frameId 帧ID
   * @param cmd     命令字
   * @param inData  要发送的数据
   * @param outData 输出数据存放地址
   * @param time    接收应答的超时时间
   * @return 0 成功 负数为相应的错误码
   */
  public int sectionFrameData(byte frameId, byte cmd, byte[] inData, byte[] outData, int time) {

    // Runs three steps in order, each needing the previous one to succeed: sendFrameData opens the
    // link and writes, receiveAckFrame waits for the acknowledgement and receiveTextFrame for the
    // reply, both with time in milliseconds. Any failure in these steps returns -1 regardless of
    // its own code.
    int ret = 0;

    if (time < 0) {
      LogUtils.debug("Enter sendFrameData PARAM_ERROR");
      return -2;
    }

    // 发送
    ret = sendFrameData(frameId, cmd, inData);
    if (ret != 0) {
      LogUtils.debug("sendFrameData err {}", ret);
      return -1;
    }

    // 接收ACK回复
    ret = receiveAckFrame(time);
    if (ret != 0) {
      LogUtils.debug("Ack err {}", ret);
      return -1;
    }

    // 接收回复命令
    ret = receiveTextFrame(time, 0);
    if (ret != 0) {
      LogUtils.debug("Text err {}", ret);
      return -1;
    }

    // Returns 0 without copying when outData is null or the reply has no data.
    if (outData != null && this.mTextFrame.getData() != null) {
      ret = copyFrameData(this.mTextFrame.getData(), outData);
    }

    return ret;
  }


  /**
   * Sends one frame and waits through the two-argument extPinPadComm, so time is in milliseconds
   * and the link is neither opened nor closed here.
   */
  public int frameData(byte frameId, byte cmd, byte[] inData, byte[] outData, int time) {
    int ret = 0;

    if (time < 0) {
      LogUtils.debug("Enter sendFrameData PARAM_ERROR");
      return -2;
    }

    mSendFrameData = new ExternalFrameData();
    mSendFrameData.setFrameId(frameId);
    mSendFrameData.setCmd(cmd);
    mSendFrameData.setData(inData);
    mSendFrameData.setSoh((byte) 0x01);
    mSendFrameData.setEtx((byte) 0x03);

    // 转换数据格式，将传入的数据转成可用帧数据
    byte[] sendBuf = formFrameData(mSendFrameData);

    mRecvCmdFrame = null;
    mRecvTextFrame = null;
    ret = extPinPadComm(sendBuf, time);
    // Turns a 0 result into -1 when the first frame has the CMD_FRAME id and its command is
    // FRAME_DATA_ERR or FRAME_CMD_ERR.
    if ((ret == 0) && (mRecvCmdFrame.getFrameId() == CMD_FRAME) &&
            ((mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) || (mRecvCmdFrame.getCmd() == FRAME_CMD_ERR))) {
      LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
      ret = -1;
    }

    // Checked even when ret is already non-zero; it can only turn the result into -1.
    if (mRecvTextFrame != null && mRecvTextFrame.getCmd() == FRAME_CMD_ERR) {
      LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
      ret = -1;
    }

    if (ret != 0) {
      LogUtils.debug("extPinPadComm ret = {}", ret);

      return ret;
    }

    // The payload handed back comes from the second frame, not the command frame; that frame may
    // not have come in the read that ended the exchange.
    if (outData != null && mRecvTextFrame != null && mRecvTextFrame.getData() != null) {
      ret = copyFrameData(mRecvTextFrame.getData(), outData);
    }

    return ret;
  }

  /**
   * 外设发送数据
   *
   * @param frameId 帧ID
   * @param cmd     命令字
   * @param inData  要发送的数据
   * @return 0 成功 负数为相应的错误码
   */
  public int sendFrameData(byte frameId, byte cmd, byte[] inData) {

    // 转换数据格式，将传入的数据转成可用帧数据
    mSendFrameData = new ExternalFrameData();
    // Only writes the frame and doesn't read; clearing the received frames lets a later
    // receiveFrameData start fresh.
    mSendFrameData.setFrameId(frameId);
    mSendFrameData.setCmd(cmd);
    mSendFrameData.setData(inData);
    mSendFrameData.setSoh((byte) 0x01);
    mSendFrameData.setEtx((byte) 0x03);

    // 转换数据格式，将传入的数据转成可用帧数据
    byte[] sendBuf = formFrameData(mSendFrameData);

    if (null == sendBuf) {
      LogUtils.debug("send data null");
      return -1;
    }

    LogUtils.error("SEND BUF {}", ByteUtils.byteArray2HexString(sendBuf));

    mRecvCmdFrame = null;
    mRecvTextFrame = null;

    mComm.commClearBuffer();

    // Opens the link without closing it first, unlike the three-argument exchange methods.
    int i = mComm.commOpen();
    if (i != 0) {
      LogUtils.debug("commOpen {}", i);

      return -1;
    }

    i = mComm.commWrite(sendBuf, sendBuf.length);
    // A partial write counts as failure here, which is stricter than the extPinPadComm variants.
    if (i != sendBuf.length) {
      LogUtils.debug("commWrite {}", i);

      return -1;
    }

    return 0;
  }

  /**
   * 外设发送数据
   *
   * @param frameId 帧ID
   * @param cmd     命令字
   * @param inData  要发送的数据
   * @return 0 成功 负数为相应的错误码
   */
  public int sendFrameData(byte frameId, byte cmd, byte[] inData, byte[] outData, int time) {
    // Exchanges through the three-argument extPinPadComm with isWaitResp false, so time is in
    // seconds and the call returns after the first read that completes a frame.
    int ret = 0;

    if (time < 0) {
      LogUtils.debug("Enter sendFrameData PARAM_ERROR");
      return -2;
    }

    mSendFrameData = new ExternalFrameData();
    mSendFrameData.setFrameId(frameId);
    mSendFrameData.setCmd(cmd);
    mSendFrameData.setData(inData);
    mSendFrameData.setSoh((byte) 0x01);
    mSendFrameData.setEtx((byte) 0x03);

    // 转换数据格式，将传入的数据转成可用帧数据
    byte[] sendBuf = formFrameData(mSendFrameData);

    LogUtils.error("SEND BUF {}", ByteUtils.byteArray2HexString(sendBuf));

    mRecvCmdFrame = null;
    mRecvTextFrame = null;
    ret = extPinPadComm(sendBuf, time, false);
    if ((ret == 0) && (mRecvCmdFrame.getFrameId() == CMD_FRAME) &&
            ((mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) || (mRecvCmdFrame.getCmd() == FRAME_CMD_ERR))) {
      LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
      ret = -1;
    }

    if (mRecvTextFrame != null && mRecvTextFrame.getCmd() == FRAME_CMD_ERR) {
      LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
      ret = -1;
    }

    if (ret != 0) {
      LogUtils.debug("extPinPadComm ret = {}", ret);

      return ret;
    }

    if (mRecvCmdFrame != null && mRecvCmdFrame.getData() != null) {
      LogUtils.debug("data:{}", ByteUtils.byteArray2HexString(mRecvCmdFrame.getData()));
    }

    // Both checks are needed because with isWaitResp false the second frame may never have
    // arrived.
    if (outData != null && mRecvTextFrame != null && mRecvTextFrame.getData() != null) {
      ret = copyFrameData(mRecvTextFrame.getData(), outData);
    }

    return ret;
  }

  /**
   * 外设发送扩展数据
   *
   * @param frameId   帧ID
   * @param cmd       命令字
   * @param extendCmd 拓展命令
   * @param inData    要发送的数据
   * @return 0 成功 负数为相应的错误码
   */
  public int sendExtendFrameData(byte frameId, byte cmd, byte extendCmd, byte[] inData) {
    // Like the three-argument sendFrameData, but builds the frame with formExtendFrameData2 and
    // closes the link before reopening it instead of clearing the buffer.
    mSendFrameData = new ExternalFrameData();
    mSendFrameData.setFrameId(frameId);
    mSendFrameData.setCmd(cmd);
    mSendFrameData.setExtCmd(extendCmd);
    mSendFrameData.setData(inData);
    mSendFrameData.setSoh((byte) 0x01);
    mSendFrameData.setEtx((byte) 0x03);

    // 转换数据格式，将传入的数据转成可用帧数据
    byte[] sendBuf = formExtendFrameData2(mSendFrameData);

    mRecvCmdFrame = null;
    mRecvTextFrame = null;

    if (null == sendBuf) {
      LogUtils.debug("send data null");
      return -1;
    }

    LogUtils.error("SEND BUF {}", ByteUtils.byteArray2HexString(sendBuf));

    mRecvCmdFrame = null;
    mRecvTextFrame = null;

    mComm.commClose();

    int i = mComm.commOpen();
    if (i != 0) {
      LogUtils.debug("commOpen {}", i);

      return -1;
    }

    i = mComm.commWrite(sendBuf, sendBuf.length);
    if (i != sendBuf.length) {
      LogUtils.debug("commWrite {}", i);

      return -1;
    }

    return 0;
  }


  /**
   * 外设发送扩展数据
   *
   * @param frameId    1byte
   * @param cmd        1byte
   * @param extendCmd  1byte
   * @param inData    要发送的数据
   * @param timeoutSec int 超时时间(单位：s)。为0时一直等待直到有数据返回，为负数时返回-2。
   * @param outData    返回数据
   * @return 0 成功 负数为相应的错误码
   * -6   函数被取消
   * -3 指令回复超时
   */
  public int sendExtendFrameData(byte frameId, byte cmd, byte extendCmd, byte[] inData, int timeoutSec, byte[] outData) {
    // Builds the frame with formExtendFrameData and runs a single exchange without waiting for a
    // second frame; timeoutSec is in seconds and 0 waits forever.
    int ret = 0;

    if (timeoutSec < 0) {
      LogUtils.debug("Enter sendExtFrameData PARAM_ERROR");
      return -2;
    }

    mSendFrameData = new ExternalFrameData();
    mSendFrameData.setFrameId(frameId);
    mSendFrameData.setCmd(cmd);
    mSendFrameData.setExtCmd(extendCmd);
    mSendFrameData.setData(inData);
    mSendFrameData.setSoh((byte) 0x01);
    mSendFrameData.setEtx((byte) 0x03);

    // 转换数据格式，将传入的数据转成可用帧数据
    byte[] sendBuf = formExtendFrameData(mSendFrameData);
    mRecvCmdFrame = null;
    mRecvTextFrame = null;

    // This exact frame id, command and extension-command combination goes through
    // extPinPadCommForMac, which holds back an 8-byte first read.
    if (frameId == 0x15 && cmd == (byte) 0xDD && (extendCmd == (byte) 0x22 || extendCmd == (byte) 0x26)) {
      ret = extPinPadCommForMac(sendBuf, timeoutSec, false);
    } else {
      ret = extPinPadComm(sendBuf, timeoutSec, false);
    }
    if ((ret == 0) && (mRecvCmdFrame.getFrameId() == CMD_FRAME) &&
            ((mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) || (mRecvCmdFrame.getCmd() == FRAME_CMD_ERR))) {
      LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
      ret = -1;
    }

    if (mRecvTextFrame != null && mRecvTextFrame.getCmd() == FRAME_CMD_ERR) {
      LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
      ret = -1;
    }

    if (ret != 0) {
      LogUtils.debug("extPinPadComm ret = {}", ret);
      return ret;
    }

    if (outData != null && mRecvTextFrame != null && mRecvTextFrame.getData() != null) {
      ret = copyFrameData(mRecvTextFrame.getData(), outData);
    }

    return ret;
  }

  /**
   * 外设发送数据，在新线程中等待应答，结果通过 listener 回调
   *
   * @param frameId    1byte
   * @param cmd        1byte
   * @param inData     要发送的数据
   * @param timeoutSec 超时时间(单位：s)
   * @param listener   结果回调
   * @return 0 已开始发送，-2 listener为null
   */
  public int sendFrameData(byte frameId, byte cmd, byte[] inData, int timeoutSec, OnFrameListener listener) {
    // Builds the frame on the calling thread, then runs the waiting exchange on a new thread and
    // returns 0 before any I/O finishes; results reach the listener on that new thread, and
    // cancel() stops the wait with -6.
    LogUtils.debug("sendFrameData frameId:{} cmd:{}", Integer.toHexString(frameId), Integer.toHexString(cmd));
    if (listener == null) {
      return -2;
    }

    mSendFrameData = new ExternalFrameData();
    mSendFrameData.setFrameId(frameId);
    mSendFrameData.setCmd(cmd);
    mSendFrameData.setData(inData);
    mSendFrameData.setSoh((byte) 0x01);
    mSendFrameData.setEtx((byte) 0x03);

    // 转换数据格式，将传入的数据转成可用帧数据
    final byte[] sendBuf = formFrameData(mSendFrameData);

    // Cleared before the thread starts, so the worker sees only frames from this exchange.
    mRecvCmdFrame = null;
    mRecvTextFrame = null;

    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        // isWaitResp true keeps reading until a second frame arrives, the timeout passes or
        // cancel() is called.
        int ret = extPinPadComm(sendBuf, timeoutSec, true);
        if (ret != 0) {
          listener.onCommResult(ret, null);
          return;
        }
        // A CMD_FRAME command frame reporting FRAME_DATA_ERR, FRAME_CMD_ERR or
        // FRAME_CMD_PIN_ENCRYPT_ERR is reported as -1 with no data.
        if ((mRecvCmdFrame.getFrameId() == CMD_FRAME)
                && ((mRecvCmdFrame.getCmd() == FRAME_DATA_ERR)
                || (mRecvCmdFrame.getCmd() == FRAME_CMD_ERR)
                || (mRecvCmdFrame.getCmd() == FRAME_CMD_PIN_ENCRYPT_ERR))) {
          LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
          listener.onCommResult(-1, null);
          return;
        }

        if (mRecvTextFrame != null) {
          if ((mRecvTextFrame.getCmd() == FRAME_CMD_ERR)
                  || (mRecvTextFrame.getCmd() == FRAME_CMD_PIN_ENCRYPT_ERR)) {
            LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
            listener.onCommResult(-1, null);
            return;
          } else if (mRecvTextFrame.getCmd() == FRAME_CMD_PIN_CANCEL) {
            LogUtils.debug("Recv FrameData FRAME_CMD_PIN_CANCEL ");
            listener.onCommResult(-6, null);
            return;
          } else if (mRecvTextFrame.getCmd() == FRAME_CMD_PIN_INPUT_OK) {
            listener.onCommResult(0, mRecvTextFrame.getData());
          } else {
            // ret is always 0 on this path, so any other reply command is also passed on as
            // success with its data.
            listener.onCommResult(ret, mRecvTextFrame.getData());
          }
        } else {
          listener.onCommResult(-1, null);
        }
      }
    });
    thread.start();

    return 0;
  }


  /**
   * 外设处理返回数据
   *
   * @return 成功返回接收数据长度 负数为相应的错误码
   */
  public synchronized int receiveFrameData(byte[] outData, int time) {
    // Reads without sending through the two-argument extPinPadComm, so time is in milliseconds,
    // and takes the first parsed frame as the result. For example, a frame carrying 6 data bytes
    // returns 6 and copies them into outData if it has room for all 6, otherwise -1.
    int ret = 0;

    if (time < 0) {
      LogUtils.debug("Enter receiveFrameData PARAM_ERROR");
      return -2;
    }

    mRecvCmdFrame = null;
    mRecvTextFrame = null;

    ret = extPinPadComm(null, time);
    LogUtils.debug("extPinPadComm ret:{}", ret);
    if ((ret == 0) && (mRecvCmdFrame != null) && (mRecvCmdFrame.getFrameId() == CMD_FRAME) &&
            ((mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) || (mRecvCmdFrame.getCmd() == FRAME_CMD_ERR))) {
      LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
      ret = -1;
    }


    if (ret != 0) {
      LogUtils.debug("extPinPadComm ret = {}", ret);
      return ret;
    }

    LogUtils.debug("receiveFrameData mRecvCmdFrame:{}", mRecvCmdFrame);
    if (outData != null && mRecvCmdFrame != null && mRecvCmdFrame.getData() != null) {
      LogUtils.debug("receiveFrameData mRecvCmdFrame.getData():{}", ByteUtils.byteArray2HexString(mRecvCmdFrame.getData()));
      if (copyFrameData(mRecvCmdFrame.getData(), outData) != 0) {
        return -1;
      }
    }

    // The returned length is the payload size even when outData was null and nothing was copied; 0
    // means the frame had no payload.
    if (mRecvCmdFrame != null && mRecvCmdFrame.getData() != null) {
      return mRecvCmdFrame.getData().length;
    }

    return 0;
  }

}
