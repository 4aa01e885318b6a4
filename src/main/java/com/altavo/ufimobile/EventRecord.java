/*
 * Data holder that carries one queued event between the queue database helper and the screens and
 * tests that build, list and send events. A new event is built with the 24-string constructor. A
 * record that already has its row key uses the constructor that also takes the id. Each column is
 * then read back through its getter. Nothing here checks, converts or links values, so every field
 * is independent of the others.
 */
package com.altavo.ufimobile;

/**
 * One row of the queueship table (see ShipDbHelper): the id and 24 text columns in table order.
 * Text fields start as "", so a partly loaded row reads as empty rather than null.
 */
public class EventRecord {
    /**
     * Row key. It stays 0 on records made by the no-argument or 24-string constructor until setId
     * is called. The tests delete rows by this value.
     */
    private int id;
    private String clientId = "";
    private String orderId = "";
    private String timestamp = "";
    private String lat = "";
    /**
     * Longitude text. The trailing underscore is needed because long is a Java keyword, while the
     * accessors are still named getLong and setLong.
     */
    private String long_ = "";
    /**
     * Event name as stored and sent, for example Scan, Document or Delivered in the tests.
     */
    private String event = "";
    /**
     * Image-type tag. The tests queue documents with values shaped like AND+JPG+POD+0x0|0|0, which
     * the server reports back as DeviceImageType.
     */
    private String deviceImageType = "";
    /**
     * The document tests decode this text as Base64 and then as a JPEG, so it holds encoded image
     * bytes rather than a path.
     */
    private String docImage = "";
    private String signImage = "";
    private String name = "";
    /**
     * Pipe-separated document fields, for example Ann Lee|3 or Maria Okafor|12|South. The Add Info
     * screen rewrites single parts of this string in place.
     */
    private String docData = "";
    private String docRating = "";
    private String comments = "";
    private String barcode = "";
    private String obd2 = "";
    /**
     * The eight appField columns are stored exactly as given. In the tests' 24-string calls, the
     * first of them receives the order id again.
     */
    private String appField1Data = "";
    private String appField2Data = "";
    private String appField3Data = "";
    private String appField4Data = "";
    private String appField5Data = "";
    private String appField6Data = "";
    private String appField7Data = "";
    private String appField8Data = "";
    private String docType = "";

    public EventRecord() {
    }

    /**
     * Builds a not yet stored event whose id stays 0. Each argument replaces its field as passed,
     * so a null argument overwrites the empty-string default with null. All parameters are String
     * and follow column order, so an argument shifted by one position compiles and lands silently
     * in the neighbouring column.
     */
    public EventRecord(String clientId, String orderId, String timestamp, String lat, String long_, String event, String deviceImageType, String docImage, String signImage, String name, String docData, String docRating, String comments, String barcode, String obd2, String appField1Data, String appField2Data, String appField3Data, String appField4Data, String appField5Data, String appField6Data, String appField7Data, String appField8Data, String docType) {
        this.clientId = clientId;
        this.orderId = orderId;
        this.timestamp = timestamp;
        this.lat = lat;
        this.long_ = long_;
        this.event = event;
        this.deviceImageType = deviceImageType;
        this.docImage = docImage;
        this.signImage = signImage;
        this.name = name;
        this.docData = docData;
        this.docRating = docRating;
        this.comments = comments;
        this.barcode = barcode;
        this.obd2 = obd2;
        this.appField1Data = appField1Data;
        this.appField2Data = appField2Data;
        this.appField3Data = appField3Data;
        this.appField4Data = appField4Data;
        this.appField5Data = appField5Data;
        this.appField6Data = appField6Data;
        this.appField7Data = appField7Data;
        this.appField8Data = appField8Data;
        this.docType = docType;
    }

    /**
     * Delegates all text columns to the 24-argument constructor first, then sets the row key.
     */
    public EventRecord(int id, String clientId, String orderId, String timestamp, String lat, String long_, String event, String deviceImageType, String docImage, String signImage, String name, String docData, String docRating, String comments, String barcode, String obd2, String appField1Data, String appField2Data, String appField3Data, String appField4Data, String appField5Data, String appField6Data, String appField7Data, String appField8Data, String docType) {
        this(clientId, orderId, timestamp, lat, long_, event, deviceImageType, docImage, signImage, name, docData, docRating, comments, barcode, obd2, appField1Data, appField2Data, appField3Data, appField4Data, appField5Data, appField6Data, appField7Data, appField8Data, docType);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    /**
     * The getter is named after the column rather than the field, because a method cannot end in a
     * plain keyword-like long_.
     */
    public String getLong() {
        return long_;
    }

    public void setLong(String long_) {
        this.long_ = long_;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getDeviceImageType() {
        return deviceImageType;
    }

    public void setDeviceImageType(String deviceImageType) {
        this.deviceImageType = deviceImageType;
    }

    public String getDocImage() {
        return docImage;
    }

    public void setDocImage(String docImage) {
        this.docImage = docImage;
    }

    public String getSignImage() {
        return signImage;
    }

    public void setSignImage(String signImage) {
        this.signImage = signImage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDocData() {
        return docData;
    }

    public void setDocData(String docData) {
        this.docData = docData;
    }

    public String getDocRating() {
        return docRating;
    }

    public void setDocRating(String docRating) {
        this.docRating = docRating;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getObd2() {
        return obd2;
    }

    public void setObd2(String obd2) {
        this.obd2 = obd2;
    }

    public String getAppField1Data() {
        return appField1Data;
    }

    public void setAppField1Data(String appField1Data) {
        this.appField1Data = appField1Data;
    }

    public String getAppField2Data() {
        return appField2Data;
    }

    public void setAppField2Data(String appField2Data) {
        this.appField2Data = appField2Data;
    }

    public String getAppField3Data() {
        return appField3Data;
    }

    public void setAppField3Data(String appField3Data) {
        this.appField3Data = appField3Data;
    }

    public String getAppField4Data() {
        return appField4Data;
    }

    public void setAppField4Data(String appField4Data) {
        this.appField4Data = appField4Data;
    }

    public String getAppField5Data() {
        return appField5Data;
    }

    public void setAppField5Data(String appField5Data) {
        this.appField5Data = appField5Data;
    }

    public String getAppField6Data() {
        return appField6Data;
    }

    public void setAppField6Data(String appField6Data) {
        this.appField6Data = appField6Data;
    }

    public String getAppField7Data() {
        return appField7Data;
    }

    public void setAppField7Data(String appField7Data) {
        this.appField7Data = appField7Data;
    }

    public String getAppField8Data() {
        return appField8Data;
    }

    public void setAppField8Data(String appField8Data) {
        this.appField8Data = appField8Data;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }
}
