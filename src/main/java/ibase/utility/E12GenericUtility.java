package ibase.utility;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class E12GenericUtility {

	/**
	 * Returns the whole stack trace of the exception as text.
	 */
	public static String getStackTrace(Exception e) {
		StringWriter stringWriter = new StringWriter();
		e.printStackTrace(new PrintWriter(stringWriter));
		return stringWriter.toString();
	}

	/**
	 * Returns "" for null, else the trimmed value.
	 */
	public static String checkNull(String value) {
		return (value == null) ? "" : value.trim();
	}

	/**
	 * Returns the error XML for the message code, with an empty description element that
	 * updateXMLString can fill.
	 */
	public String getErrorString(String columnName, String msgCode, String loginCode) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("Root");
		Element errors = document.createElement("Errors");
		Element error = document.createElement("error");
		error.setAttribute("id", msgCode);
		error.setAttribute("column_name", columnName);
		error.setAttribute("login_code", loginCode);
		Element message = document.createElement("message");
		message.setTextContent(msgCode);
		error.appendChild(message);
		error.appendChild(document.createElement("description"));
		errors.appendChild(error);
		root.appendChild(errors);
		document.appendChild(root);
		return toXMLString(document);
	}

	/**
	 * Returns the XML with the text of every element named tagName set to value.
	 */
	public String updateXMLString(String tagName, String value, String xmlString, UserInfoBean userInfo) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8)));
		NodeList nodeList = document.getElementsByTagName(tagName);
		for (int i = 0; i < nodeList.getLength(); i++) {
			nodeList.item(i).setTextContent(value);
		}
		return toXMLString(document);
	}

	private String toXMLString(Document document) throws Exception {
		StringWriter stringWriter = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(stringWriter));
		return stringWriter.toString();
	}
}
