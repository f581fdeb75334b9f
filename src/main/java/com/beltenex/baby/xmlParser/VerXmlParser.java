package com.beltenex.baby.xmlParser;

import com.beltenex.baby.update.UpdateData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VerXmlParser extends DefaultHandler {

	private static final String TAG = "BelteNexBaby:VerXmlParser";
	private UpdateData updateData;
	private StringBuilder builder;
	private boolean isContent = false;
	private boolean isLegal = false;
	private boolean isUpdate = false;
	private boolean isLocalNotifications = false;

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// have builder re-instantiate upon the root element
		if (localName.equalsIgnoreCase("verinfo")) {
			builder = new StringBuilder();
			updateData = new UpdateData();
		} else if (localName.equalsIgnoreCase("content")){
			isContent = true;
			isLegal = false;
			isUpdate = false;
			isLocalNotifications = false;
		} else if (localName.equalsIgnoreCase("legal")){
			isContent = false;
			isLegal = true;
			isUpdate = false;
			isLocalNotifications = false;
		} else if (localName.equalsIgnoreCase("update")){
			isContent = false;
			isLegal = false;
			isUpdate = true;
			isLocalNotifications = false;
		} else if (localName.equalsIgnoreCase("local_notification")){
			isContent = false;
			isLegal = false;
			isUpdate = false;
			isLocalNotifications = true;
		}
		// clear out the buffer so that its ready to recieve characters
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (localName.equalsIgnoreCase("ver")) {
			if (isContent) {
				updateData.setContentVersion(builder.toString());
			} else if (isLegal) {
				updateData.setLegalVersion(builder.toString());
			} else if (isUpdate) {
				updateData.setUpdateVersion(builder.toString());
			} else if (isLocalNotifications) {
				updateData.setNotificationVersion(builder.toString());
			}
			// have builder prepare for the next element
			builder.setLength(0);
		} else if (localName.equalsIgnoreCase("url")) {
			if (isLocalNotifications){
				updateData.setNotificationUrl(builder.toString());
			} else {
				updateData.setContentUrl(builder.toString());
			}
			// have builder prepare for the next element
			builder.setLength(0);
		} else if (localName.equalsIgnoreCase("type")) {
			updateData.setLegalType(builder.toString());
			// have builder prepare for the next element
			builder.setLength(0);
		} else if (localName.equalsIgnoreCase("updateText")) {
			updateData.setUpdateText(builder.toString());
			// have builder prepare for the next element
			builder.setLength(0);
		} else if (localName.equalsIgnoreCase("mandatoryUpdateText")) {
			updateData.setMandatoryUpdateText(builder.toString());
			// have builder prepare for the next element
			builder.setLength(0);
		} else if (localName.equalsIgnoreCase("minAppVersion")) {
			updateData.setMinAppVersion(builder.toString());
			// have builder prepare for the next element
			builder.setLength(0);
		}
	}

	public UpdateData getUpdateData() {
		return updateData;
	}

}
