/*
 * Receives the outcome of a request: a contact, a tag and the reply element.
 */
package app.ui;

public interface ResponseHandler {

	public abstract void onResult(Contact2 cont, String callbackTag, XmlElement body);

}
