/*
 * Handles IQ replies, with the constructor's type choosing what a reply does. Type 0 results set
 * storageLoaded, reload bookmark and app storage, and rebuild conference contacts from the
 * bookmarks; type 0 errors clear storageLoaded. Type 1 applies the roster on success or failure,
 * then optionally refreshes and notifies the UI. Type 2 results send subscription presences to the
 * contact, and type 3 results record a gateway found in a discovery identity. Errors for types 2
 * and 3 are ignored.
 */
package app.ui;

public final class RosterSyncHandler extends IqCallback {
		private final DefaultGroup roster;
		public boolean approved;
		public boolean refreshRequested;
		public Contact2 contact;
		private int state;

		public RosterSyncHandler(DefaultGroup roster, int type) {
			this.roster = roster;
			state = type;
		}
		public final void handleError(final XmlElement response) {
			switch (state) {
			case 0:
				roster.storageLoaded = false;
				break;
			case 1:
				applyRosterResult(response);
			}

		}

		public final void handleResult(final XmlElement response) {
			switch (state) {
			case 2:
				Presence presence;
				// When approved, subscribed goes out before subscribe, granting the contact our
				// presence before asking for theirs.
				if (this.approved) {
					presence = new Presence("subscribed");
					presence.setAttribute("to", this.contact.jid);
					DefaultGroup.getClient(this.roster).send(presence);
				}
				presence = new Presence("subscribe");
				presence.setAttribute("to", this.contact.jid);
				DefaultGroup.getClient(this.roster).send(presence);
				break;
			case 1:
				applyRosterResult(response);
				break;
			case 3:
				String from = response.getAttribute("from");
				XmlElement identity;
				if ((identity = response.getChildByPath(new String[] { XmppClient.discoInfoNs, XmppClient.discoInfoNs }, new String[] { "query", "identity" })) != null) {
					String type = identity.getAttribute("type");
					String category = identity.getAttribute("category");
					String name = identity.getAttribute("name");
					if (category.compareTo("gateway") == 0) {
						// Each gateway jid maps to its identity type and name; a repeated reply
						// replaces the entry.
						roster.gateways.put(from, new String[] { type, name });
						DefaultGroup.updateGateways(roster);
						if (DefaultGroup.getClient(roster).getUiListener() != null) {
							DefaultGroup.getClient(roster).getUiListener().onContactUpdate(this.contact, 2);
						}
					}
				}
				break;
			case 0:
				roster.storageLoaded = true;


				XmlElement bookmarks;
				if ((bookmarks = response.getChildByPath(new String[] { null, XmppClient.bookmarksNs }, new String[] { "query", XmppClient.storageNs })) != null) {
					// Clearing first means the reply replaces the stored entries in that namespace
					// instead of adding to them.
					DefaultGroup.getStorage(roster).clear(XmppClient.bookmarksNs, XmppClient.storageNs);
					DefaultGroup.getStorage(roster).load(bookmarks);
				}

				XmlElement fimStorage;
				if ((fimStorage = response.getChildByPath(new String[] { null, XmppClient.fimStorageNs }, new String[] { "query", XmppClient.storageNs })) != null) {
					DefaultGroup.getStorage(roster).clear(XmppClient.fimStorageNs, XmppClient.storageNs);

					DefaultGroup.getStorage(roster).load(fimStorage);
				}
				

				// Reads conferences from the bookmarks result; a response without that element has none.
				XmlElement[] mucs = bookmarks == null ? new XmlElement[0] : bookmarks.getChildren(null, XmppClient.conferenceTag);
				for (int i = 0; i < mucs.length; i++) {
					XmlElement conference = mucs[i];
					String jid = conference.getAttribute("jid");
					XmlElement nickEl = conference.getChild(null, "nick");
					XmlElement passEl = conference.getChild(null, "password");
					String nick = null;
					String channelPassword = null;
					if (nickEl != null) {
						nick = nickEl.getText();
					}
					if (passEl != null) {
						channelPassword = passEl.getText();
					}

					final String autojoin = conference.getAttribute("autojoin");
					boolean autoJoinMuc=false;
					// Only the exact string true enables autojoin from the bookmark; e.g. the
					// value 1 leaves it off.
					if (autojoin !=null && autojoin.equals("true") ) {
						autoJoinMuc = true;
					}
					
					// the app's own storage overrides the bookmark's autojoin flag
					XmlElement[] confElem = fimStorage == null ? new XmlElement[0] : fimStorage.findChildren(null, XmppClient.conferenceTag,
							new String[] { "jid" }, new String[] { jid });
					
					// Only the first matching app storage entry is consulted.
					if (confElem.length > 0) {
						
						
						// Any fim_autojoin value other than "false", or none, enables autojoin.
						if ("false".equals(confElem[0].getAttribute("fim_autojoin"))) {
							autoJoinMuc = false;
						} else {
							autoJoinMuc = true;
						}
						
					}
					
					Contact2 mucContact = roster.getContact(Contact2.bareJid(jid));
					// A non-RosterContact already stored under this bare jid is removed and the UI
					// is told, before addConference is called with the same bare jid.
					if (mucContact!=null && !(mucContact instanceof RosterContact)) {
						roster.contacts.remove(mucContact.jid);
						if (DefaultGroup.getClient(roster).getUiListener() != null) {
							DefaultGroup.getClient(roster).getUiListener().onContactRemoved(mucContact);
						}
					}
					// The conference is added under the bare form of the bookmark jid, together
					// with its name, nick, password and the autojoin flag worked out above.
					mucContact = roster.addConference(conference.getAttribute("name"), Contact2.bareJid(jid), nick, channelPassword,autoJoinMuc);
					if (DefaultGroup.getClient(roster).getUiListener() != null) {
						DefaultGroup.getClient(roster).getUiListener().onContactUpdate(mucContact, 2);
					}



				}
			}
		}
		private void applyRosterResult(XmlElement response) {
			DefaultGroup.applyRoster(roster, response);
			
			// When requested, a refresh follows once the roster has been applied.
			if (refreshRequested) {
				DefaultGroup.getClient(roster).refresh(-1, null);
			}

			// The UI listener here comes from the shared XmppClient instance, not from the
			// roster's own client.
			ConnectionListener uiListener = XmppClient.getInstance().getUiListener();
			if (uiListener != null) {
				uiListener.onFinished();
			}
		}
	}
