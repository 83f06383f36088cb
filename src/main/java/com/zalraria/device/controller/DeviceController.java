package com.zalraria.device.controller;

import android.content.Context;
import android.os.Handler;

import com.zalraria.device.DeviceType;
import com.zalraria.device.listener.DeviceListener;
import com.zalraria.device.listener.EmvControllerListener;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 设备控制器接口
 * 
 */
public interface DeviceController {

	/**
	 * 初始化设备控制器
	 * 
	 * @param context
	 *            上下文
	 * @param deviceListener
	 *            设备事件监听器
	 */
	public void init(Context context, DeviceListener deviceListener);

	/**
	 * 连接设备
	 * 
	 * @param params
	 *            连接参数
	 */
	public void connect(Map<String, String> params);

	/**
	 * 发送关闭机具连接
	 * 
	 * @param reset
	 */
	public void disConnect(boolean reset);

	/**
	 * 加密密码
	 * 
	 * @param handler
	 *            处理加密结果回调
	 * @param cardNo
	 *            卡号
	 * @param inputText
	 *            加密明文
	 */
	public void encryptPin(Handler handler, String cardNo, String inputText);

	/**
	 * 加密
	 * 
	 * @param algType
	 *            算法类型
	 * @param data
	 *            加密明文
	 * @return 加密结果
	 */
	public byte[] encrypt(int algType, byte[] data);

	/**
	 * 计算MAC
	 * 
	 * @param data
	 *            MAC明文
	 * @return MAC结果
	 */
	public byte[] calcMac(byte[] data);

	/**
	 * 查询是否已经连接机器设备
	 * 
	 * @return 若已连接返回true，否则false
	 */
	public boolean isConnected();

	/**
	 * 开启读卡，自动检测磁条卡、IC卡
	 * 
	 * @param handler
	 *            处理读卡结果回调
	 * @param cardReaderInfo
	 *            开启读卡服务信息
	 * @param showWaitCard
	 *            读卡等待时设备显示的提示信息
	 * @param amount
	 *            交易金额
	 */
	public void openCardReader(Handler handler, String cardReaderInfo,
			String showWaitCard, long amount);

	/**
	 * 取消读卡操作
	 */
	public void cancelCardReader();

	/**
	 * 更新工作密钥
	 * 
	 * @param data
	 *            工作密钥数据
	 */
	public void updateWorkingKey(byte[] data);

	/**
	 * 加载主密钥
	 * 
	 * @param key
	 *            主密钥
	 * @param checkValue
	 *            校验码
	 */
	public void loadMainKey(byte[] key, byte[] checkValue);

	/**
	 * 检测EMV
	 */
	public void startEmv(EmvControllerListener emvListener, int transType,
			BigDecimal amount);

	/**
	 * 取消EMV检测
	 */
	public void cancelEmv();

	/**
	 * EMV二次授权后处理
	 * 
	 * @param responseCode
	 *            应答码
	 * @param tlvData
	 *            发卡行数据
	 */
	public void secondIssuance(String responseCode, byte[] tlvData);

	/**
	 * 获取设备序列号
	 */
	public String getSN();

	/**
	 * Device type this controller drives. Controller classes also name a DeviceType through
	 * ControllerAmnotation, which is read at runtime. When adding a controller, keep the
	 * annotation value and what this method returns for the same device.
	 */
	public DeviceType getDeviceType();
}
