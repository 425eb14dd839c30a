/*
 * Maps server result names to code strings, mixing three-digit codes with four-digit ones. Codes
 * are kept as String, so comparing them with a number needs a conversion first.
 */
package com.cyrobex.tdlink.mp.common;

public enum ServerResponseCode {
    Successful("200"),
    DiarySuccessful("2000"),
    NoMappingAccount("2002"),
    AlreadyExistRecord("2003"),
    MeasureDateFormatInvaild("2004"),
    RecordContentFormatError("400"), //Record Content 格式错误
    RecordContentFail("4001"),
    DataTypeInvaild("4004"),
    ParsingContentFail("4005"),
    ParamsEmpty("4006"), //参数为空
    NeedParams("4007"), //未提供参数
    DecryptionFail("4008"),// 解密错误
    OtherError("4010"),
    ServerFail("500");
    private final String code;
    private  ServerResponseCode(String code){
        this.code = code;
    }
    public  String getCode() {
        return code;
    }
}
