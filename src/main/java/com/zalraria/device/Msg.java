/*
 * Defines plain int codes for device and transaction messages. They cover connecting and losing
 * the connection, reading device info, card swipe and IC-card events, PIN entry, and transaction
 * requests and results. The values are distinct, but not contiguous: 23, 24, 33, 35 to 37 and 42
 * to 47 are not assigned here. Any new code should avoid the values already taken.
 */
package com.zalraria.device;

/**
 * 设备消息
 */
public class Msg {
  // 连接设备
  public static final int    CONNECT_DEVICE              = 1;
  // 断开设备
  public static final int    DISCONNECT_DEVICE           = 2;
  // 连接超时
  public static final int    CONNECT_TIMEOUT             = 3;
  // 连接成功
  public static final int    CONNECT_SUCCESSED           = 4;
  // 连接丢失(用户操作)
  public static final int    CONNECT_LOST_BY_USER        = 5;
  // 连接丢失
  public static final int    CONNECT_LOST                = 6;
  /** 连接设备失败 */
  public static final int    CONNECT_FAILED              = 7;
  /** 重新连接设备 */
  public static final int    RECONNECT_DEVICE            = 8;
  /** 取消连接 */
  public static final int    CANCEL_CONNECT              = 9;
  /** 网络连接 */
  public static final int    NETWORK_CONNECT             = 10;
  /** 开始交易 */
  public static final int    START_TRANS                 = 11;
  /** 获取设备信息 */
  public static final int    GET_DEVICE_INFO             = 12;
  /** 获取设备信息成功 */
  public static final int    GET_DEVICE_INFO_SUCCESSED   = 13;
  /** 刷卡中 */
  public static final int    CARD_READING                = 14;
  /** 主密匙设置 */
  public static final int    MAINKEY                     = 15;
  /** IC卡参数 */
  public static final int    IC_CARD_PARAMS              = 16;
  /** 签到 */
  public static final int    SIGNIN                      = 17;
  /** 消费 */
  public static final int    CONSUME                     = 18;
  /** 刷卡 */
  public static final int    SWIPE                       = 19;
  /** 输密 */
  public static final int    CIPHER                      = 20;
  /** 冲正 */
  public static final int    REVERSAL                    = 21;
  /** 撤销 */
  public static final int    REVOKE                      = 22;

  /** 刷卡成功 */
  public static final int    SWIPE_SUCCESS               = 25;
  
  /** 刷卡超时 */
  public static final int    CARD_READ_TIMEOUT           = 26;
  
  /** 取消刷卡 */
  public static final int    CARD_READ_CANCEL            = 27;

  /** 刷卡异常 */
  public static final int    SWIPE_EXCEPTION             = 28;

  /**
   * These four PIN-entry outcomes, 29 to 32, mirror the swipe outcomes 25 to 28 in the same order:
   * success, timeout, cancel, failure.
   */
  public static final int    CIPHER_SUCCESS              = 29;

  /**
   * PIN entry timed out. This corresponds to CARD_READ_TIMEOUT for swipes.
   */
  public static final int    CIPHER_TIMEOUT              = 30;

  /**
   * PIN entry was cancelled. This corresponds to CARD_READ_CANCEL.
   */
  public static final int    CIPHER_CANCEL               = 31;

  /**
   * PIN entry failed. This corresponds to SWIPE_EXCEPTION.
   */
  public static final int    CIPHER_ERROR                = 32;
  
  /** 查询 */
  public static final int    QUERY                     = 34;
  
  /** 开启读卡器 */
  public static final int    OPEN_CARDREADER                 = 38;
  /** 插入IC卡 */
  public static final int    PLUG_IN                 = 39;
  
  // 发起查询交易，判断余额
  public static final int    BALANCE                           = 40;
  // 签名交易
  public static final int    SIGNATURE_TRAN                    = 41;
  
  // 交易结果信息
  public static final int    TRANS_RESULT_INFO                 = 48;
  // 交易失败
  public static final int    TRANS_FAIL                        = 49;
  // 交易成功
  public static final int    TRANS_SUCCESS                     = 50;

}
