/*
 * Lists the card-device models. Each carries its connection type, a stable int code, and whether
 * it has a keyboard and a screen. parse turns a stored int code back into a constant, and
 * ControllerFactory keys its controllers by these constants.
 */
package com.zalraria.device;

public enum DeviceType {
  // 没有连接设备
  NONE(DeviceConnectType.NONE,  -1, false, false),
  // ME11
  ME11(DeviceConnectType.AUDIO, 0, false, false),
  // ME30
  ME30(DeviceConnectType.BLUETOOTH, 1, true, true),
  // P27
  P27(DeviceConnectType.BLUETOOTH, 2, false, false),
  // M60A1
  M60A1(DeviceConnectType.AUDIO, 3, false, false),
  // M60A2
  M60A2(DeviceConnectType.BLUETOOTH, 4, false, false),
  // M60B1
  M60B1(DeviceConnectType.BLUETOOTH, 5, true,  true);
  private DeviceConnectType connectType;
  /**
   * The int codes are unique, so getIntValue followed by parse returns the same constant for every
   * entry.
   */
  private int value;
  /** 是否有键盘 */
  private boolean havKeyboard;
  /** 是否有屏幕 */
  private boolean havScreen;

  /**
   * The flag arguments come in keyboard-then-screen order. Only ME30 and M60B1 set both to true.
   */
  private DeviceType(DeviceConnectType connectType, int intValue, boolean havKeyboard, boolean havScreen) {
    this.connectType = connectType;
    this.value = intValue;
    this.havKeyboard = havKeyboard;
    this.havScreen = havScreen;
  }

  /**
   * Codes 0 to 5 map to their models. Any other value, including -1, yields NONE rather than
   * throwing.
   */
  public static DeviceType parse(int intValue) {
    DeviceType deviceType = NONE;
    switch (intValue) {
      case 0:
        deviceType = ME11;
        break;
      case 1:
        deviceType = ME30;
        break;
      case 2:
        deviceType = P27;
        break;
      case 3:
        deviceType = M60A1;
        break;
      case 4:
        deviceType = M60A2;
        break;
      case 5:
        deviceType = M60B1;
        break;
    }
    return deviceType;
  }

  /**
   * 取得设备连接类型
   */
  public DeviceConnectType getConnectType() {
    return this.connectType;
  }

  public int getIntValue() {
    return this.value;
  }

  public boolean isHavKeyboard() {
    return this.havKeyboard;
  }

  public boolean isHavScreen() {
    return this.havScreen;
  }

}
