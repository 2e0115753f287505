/*
 * Drives service discovery over the items a server lists. A state-0 handler reads an items result
 * and sends an info request for each item. Each request is answered by a new state-1 handler
 * sharing the same one-element counter array: the state-0 handler sets it to the item count, and
 * each state-1 result or error lowers it by one. A state-1 handler reads one item's identity and
 * features to record a conference service, an upload service with its URL and suffix, or a gateway
 * added to the roster's transports.
 */
package app.ui;

import java.util.Enumeration;

/** Handles service discovery results: item lists and item info. */
public final class RosterQueryHandler extends IqCallback {
	/** Roster screen */
	private final RosterScreen chat;
	/** 0 for an items result, 1 for an info result */
	private int state = 0;
	/** jid passed on when a gateway is added */
	private String jid = null;
	/** number of info requests still pending */
	private int[] pendingCount = null;

	public final void handleError(XmlElement stanza) {
		switch (state) {
			case 1 : {
				// Only errors to info requests count down; an error to the items request changes
				// nothing.
				--pendingCount[0];
				break;
			}

		}
	}

	public final void handleResult(XmlElement stanza) {
		switch (state) {
			case 0 : {
				XmlElement query;
				if ((query = stanza.getChild(
						XmppClient.discoItemsNs, "query")) != null) {
					XmlElement[] items = query.getChildren(
							XmppClient.discoItemsNs, "item");
					// Overwrites the shared count with the number of items before any request is
					// sent, e.g. 3 items set it to 3.
					pendingCount[0] = items.length;
					for (int item = 0; item < items.length; item++) {
						String addr = items[item]
								.getAttribute("jid");

						RosterQueryHandler discoveryFeatures = new RosterQueryHandler(chat,
								1, jid,
								pendingCount);

						Stanza request;
						(request = new Stanza(addr, "get"))
								.addChild(
										XmppClient.discoInfoNs,
										"query");

						// Each info request times out after 240000 ms, which is four minutes.
						RosterScreen.getConnection(chat).sendRequest(
								request,
								discoveryFeatures, 240000);
					}
				}

				break;
			}

			case 1 : {
				String type = null;

				String fromJid = stanza.getAttribute("from");
				XmlElement queryElement = stanza
						.getChild(XmppClient.discoInfoNs,
								"query");
				XmlElement identity = stanza
						.getChildByPath(
								new String[] {
										XmppClient.discoInfoNs,
										XmppClient.discoInfoNs },
								new String[] { "query",
										"identity" });
				XmlElement[] features = null;
				// Collects feature children whose var names the multi-user chat namespace; they
				// decide the conference test below.
				if (queryElement != null) {
					features = queryElement
							.findChildren(
									null,
									XmppClient.featureTag,
									new String[] { "var" },

									new String[] { XmppClient.mucNs });
				}

				stanza
						.getChildByPath(
								new String[] {
										XmppClient.discoInfoNs,
										XmppClient.discoInfoNs },
								new String[] { "query",
										XmppClient.mucNs });

				String contactText;
				if (identity != null) {
					type = (identity
							.getAttribute("type"));
					String category;
					// Requires identity to carry both category and type; otherwise this throws out
					// of onResult and the counter is not decremented.
					if (((category = identity
							.getAttribute("category"))
							.compareTo(XmppClient.conferenceTag) == 0)
							&& (type
									.compareTo(XmppClient.textTag) == 0)
							&& features.length > 0) {
						// A text conference service with that feature has its address stored in
						// errorText before the roster screen is told.
						chat.errorText = (fromJid);

						Display2.lock();
						try {
							RosterScreen.conferenceServiceFound(chat);
						} finally {
							Display2.unlock();
						}
					}

					// A store/file identity whose query passes the Jingle check supplies the
					// upload address, plus the url and suffix form field values when they are
					// present.
					if (category.compareTo("store") == 0
							&& type.compareTo("file") == 0
							&& JingleSession
									.isJingleStanza(queryElement)) {
						chat.statusText = (fromJid);
						XmlElement form;
						if ((form = queryElement.getChild(
								XmppClient.dataFormNs, "x")) != null) {
							XmlElement[] values;
							if ((values = form.findChildren(null, "field",
									new String[] { "var" },
									new String[] { "url" })).length > 0
									&& values[0].getChild(null, "value") != null) {
								chat.uploadUrl = values[0].getChild(null,
										"value").getText();
							}
							XmlElement[] suffixValues;
							if ((suffixValues = form.findChildren(null,
									"field", new String[] { "var" },
									new String[] { "suffix" })).length > 0
									&& suffixValues[0].getChild(null, "value") != null) {
								chat.uploadSuffix = suffixValues[0].getChild(
										null, "value").getText();
							}
						}
					}

					contactText = (identity
							.getAttribute("name"));
				} else {
					contactText = fromJid;
				}

				features = null;
				// Features are searched again, now for the registration namespace, to recognise a
				// gateway.
				if (queryElement != null) {
					features = queryElement
							.findChildren(XmppClient.discoInfoNs,
									XmppClient.featureTag,
									new String[] { "var" },
									new String[] { XmppClient.registerNs });
				}
				String categoryText = "";
				if (identity != null) {
					categoryText = (identity
							.getAttribute("category"));
				}
				// Comparing from the literal lets a missing category simply fail the test.
				if (features != null && features.length > 0
						&& "gateway".equals(categoryText)) {

					// The gateway is named by the identity's name or, without an identity, by its
					// address.
					RosterScreen.addGateway(RosterScreen.getConnection(chat).getRoster().transports,
							contactText, fromJid, type,
							this.jid);

					Enumeration contactList = null;
					contactList = XmppClient.getInstance().getRoster().contacts
							.elements();

					Display2.lock();
					try {
						while (contactList.hasMoreElements()) {

							Contact2 contact = ((Contact2) contactList
									.nextElement());
							// Each roster contact is re-applied to the screen with code 2, and the
							// screen is refreshed, all under the display lock.
							chat.applyContactUpdate(contact, 2);
						}

						chat.refresh();

					} catch (Exception ignore) {
					} finally {
						Display2.unlock();
					}

				}

				--pendingCount[0];
				break;
			}

		}
	}

	public RosterQueryHandler(RosterScreen chat, int state,
			String jid, int[] pendingCount) {
		this.chat = chat;
		this.state = state;
		this.jid = jid;
		this.pendingCount = pendingCount;
	}
}
