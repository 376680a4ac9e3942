/*
 * Maps card type codes to display labels: each constant pairs a master code with a child code and
 * a label, and getTypeMsg looks a label up by the child code alone. Every constant here uses
 * master code "00", so the child code is what tells them apart.
 */
package com.sydatro.plug.card.cardtypeenum;

public enum ShenYangCardTypeEnum {

	CARD_TYPE_01("00","01","普通消费卡"),
	CARD_TYPE_04("00","04","关爱卡"),
	CARD_TYPE_07("00","07","夕阳红卡"),
	CARD_TYPE_70("00","70","学生消费卡"),
	
	CARD_TYPE_21("00","21","普通月票卡"),
	CARD_TYPE_71("00","71","学生月票卡"),
	CARD_TYPE_23("00","23","学生优惠卡"),
	
	CARD_TYPE_41("00","41","纪念储值卡"),
	CARD_TYPE_42("00","42","爱心卡"),
	
	CARD_TYPE_72("00","72","纪念计次卡"),
	
	CARD_TYPE_73("00","73","在职职工卡"),
	CARD_TYPE_26("00","26","退休职工卡"),
	CARD_TYPE_27("00","27","城市通职工卡");
	
	
	private String masterTypeCode;
	private String childTypeCode;
	private String typeMsg;
	
	private ShenYangCardTypeEnum(String masterTypeCode ,String childTypeCode ,String typeMsg){
		this.masterTypeCode = masterTypeCode;
		this.childTypeCode  = childTypeCode;
		this.typeMsg        = typeMsg;
	}
	
	
	/**
	 * Scans the constants in declaration order and returns the label of the first whose child code
	 * equals the argument. The 13 child codes are distinct, so "21" yields CARD_TYPE_21's label. A
	 * null or unknown code returns null.
	 */
	public static String getTypeMsg(String childTypeCode){
		if(childTypeCode != null){
			for (ShenYangCardTypeEnum cte : ShenYangCardTypeEnum.values()) {
				if(childTypeCode.equals(cte.getChildTypeCode())){
					return cte.getTypeMsg();
				}
			}
		}
		return null;
	}
	
	public String getMasterTypeCode() {
		return masterTypeCode;
	}
	/**
	 * Enum constants are shared across the whole process, so any setter here changes the values
	 * that every later lookup sees, including getTypeMsg.
	 */
	public void setMasterTypeCode(String masterTypeCode) {
		this.masterTypeCode = masterTypeCode;
	}
	public String getChildTypeCode() {
		return childTypeCode;
	}
	public void setChildTypeCode(String childTypeCode) {
		this.childTypeCode = childTypeCode;
	}
	public String getTypeMsg() {
		return typeMsg;
	}
	public void setTypeMsg(String typeMsg) {
		this.typeMsg = typeMsg;
	}
}
