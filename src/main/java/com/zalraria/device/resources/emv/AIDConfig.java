/*
 * Mutable holder for one EMV application's terminal parameters, filled through setters only.
 * Several fields match the AID parameters that Field_63_AID reads from a download response.
 */
package com.zalraria.device.resources.emv;

/**
 * EMV AID参数
 */
public class AIDConfig {
	/**
	 * Each byte array field keeps the reference its setter receives, with no copying and no length
	 * check.
	 */
	private byte[] aid;
	/**
	 * Plays the role of tag 9F09 in Field_63_AID's response, held as raw bytes.
	 */
	private byte[] appVersionNumberTerminal;
	/**
	 * The three TAC arrays line up with tags DF11, DF12 and DF13 of that response.
	 */
	private byte[] tacDefault;
	private byte[] tacOnLine;
	private byte[] tacDenial;
	/**
	 * Floor limit held as raw bytes, in the form that tag 9F1B provides.
	 */
	private byte[] terminalFloorLimit;
	private byte[] ecTransLimit;
	/**
	 * Corresponds to tag DF15, the biased random selection threshold.
	 */
	private byte[] thresholdValueForBiasedRandomSelection;
	/**
	 * The two percentages and the online PIN capability are ints here, whereas Field_63_AID
	 * returns DF16, DF17 and DF18 as byte arrays, so those values need converting when copied
	 * across.
	 */
	private int maxTargetPercentageForBiasedRandomSelection;
	private int targetPercentageForRandomSelection;
	/**
	 * Corresponds to tag DF14, the default DDOL.
	 */
	private byte[] defaultDDOL;
	private int onLinePinCapability;
	private byte[] nciccOffLineFloorLimit;
	private byte[] nciccTransLimit;
	private byte[] nciccCVMLimit;
	private int ecCapability;
	private int appSelectIndicator;
	private int coreConfigType;

	public void setAid(byte[] aid) {
		this.aid = aid;
	}

	public void setAppVersionNumberTerminal(byte[] appVersionNumberTerminal) {
		this.appVersionNumberTerminal = appVersionNumberTerminal;
	}

	public void setTacDefault(byte[] tacDefault) {
		this.tacDefault = tacDefault;
	}

	public void setTacOnLine(byte[] tacOnLine) {
		this.tacOnLine = tacOnLine;
	}

	public void setTacDenial(byte[] tacDenial) {
		this.tacDenial = tacDenial;
	}

	public void setTerminalFloorLimit(byte[] terminalFloorLimit) {
		this.terminalFloorLimit = terminalFloorLimit;
	}

	public void setEcTransLimit(byte[] ecTransLimit) {
		this.ecTransLimit = ecTransLimit;
	}

	public void setThresholdValueForBiasedRandomSelection(byte[] thresholdValueForBiasedRandomSelection) {
		this.thresholdValueForBiasedRandomSelection = thresholdValueForBiasedRandomSelection;
	}

	public void setMaxTargetPercentageForBiasedRandomSelection(int maxTargetPercentageForBiasedRandomSelection) {
		this.maxTargetPercentageForBiasedRandomSelection = maxTargetPercentageForBiasedRandomSelection;
	}

	public void setTargetPercentageForRandomSelection(int targetPercentageForRandomSelection) {
		this.targetPercentageForRandomSelection = targetPercentageForRandomSelection;
	}

	public void setDefaultDDOL(byte[] defaultDDOL) {
		this.defaultDDOL = defaultDDOL;
	}

	public void setOnLinePinCapability(int onLinePinCapability) {
		this.onLinePinCapability = onLinePinCapability;
	}

	public void setNciccOffLineFloorLimit(byte[] nciccOffLineFloorLimit) {
		this.nciccOffLineFloorLimit = nciccOffLineFloorLimit;
	}

	public void setNciccTransLimit(byte[] nciccTransLimit) {
		this.nciccTransLimit = nciccTransLimit;
	}

	public void setNciccCVMLimit(byte[] nciccCVMLimit) {
		this.nciccCVMLimit = nciccCVMLimit;
	}

	public void setEcCapability(int ecCapability) {
		this.ecCapability = ecCapability;
	}

	public void setAppSelectIndicator(int appSelectIndicator) {
		this.appSelectIndicator = appSelectIndicator;
	}

	public void setCoreConfigType(int coreConfigType) {
		this.coreConfigType = coreConfigType;
	}
}
