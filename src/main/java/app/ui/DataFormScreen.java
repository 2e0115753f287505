package app.ui;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import lib.Canvas;

/**
 * 데이터 양식을 입력 필드 UI로 표시하고 결과를 전달하는 화면입니다.
 */
public final class DataFormScreen extends MenuScreen implements StanzaEvent {
  /** 표시할 양식 */
  private DataForm form;
  /** 양식 결과를 받는 대상 */
  private StanzaSource formListener;
  /** 표시할 버튼을 고르는 플래그 */
  private int flags;

  /**
   * Opening-menu entry (Close). Selecting it counts as cancel, the same as cancelCmd (result 4).
   */
  private Label headerLabel = new Label(strings.get(1), (byte)0);
  /** 필드 목록 컨테이너 */
  private RowLayout formBody;
  /** 폼 필드 아이템 목록 */
  private ItemList itemList;

  /**
   * Selecting this label dispatches result 16. It is never added to any list here.
   */
  private Label placeholderLabel = new Label("???", (byte)0);
  private Label promptLabel;

  /** 양식 안내문 팝업을 여는 부모 폼 */
  private Form2 indicator;
  /** 필드 설명 팝업을 여는 라벨 */
  private Label infoLabel;
  /** 양식 안내문 팝업 */
  private Form2 mainForm = null;
  /** 설명이 있는 필드의 부모 폼 */
  private Form2 valueHolder = new Form2("");
  /** 양식 안내문 텍스트 */
  private Label hintText = new Label("", (byte)0);

  /** 명령 버튼들 */
  private ImageButton cancelCmd;
  private ImageButton submitCmd;
  private ImageButton backCmd;
  private ImageButton saveCmd;

  /** 필드 순서대로 만든 입력 컴포넌트 */
  private Component[] items;

  /** 제출 후 표시하는 화면 */
  private MessageScreen2 pendingChat;
  /** 제출 후 표시하는 화면의 콜백 */
  private RosterCallback pendingSession;

  /**
   * Selecting this label opens a text box for the focused item, which is cast to TextEditField.
   */
  private Label expandCmd;


  /**
   * 생성자입니다.
   * @param form 표시할 양식
   * @param source 양식 결과를 받는 대상
   * @param flags 추가로 표시할 버튼 플래그
   */
  public DataFormScreen(DataForm form, StanzaSource source, int flags) {
    expandCmd = new Label("EXPAND", (byte)0);
    itemList = new ItemList(true, false);
    formBody = new RowLayout(3);
    pendingChat = null;
    pendingSession = null;
    promptLabel = new Label(strings.get(16), (byte)0);
    infoLabel = new Label(strings.get(49), (byte)0);
    setTitle(strings.get(500));

    SeparatorItem sep = new SeparatorItem(0);
    formBody.fillWidth = false;
    // The body and its list take focus, so that the keys reach the fields.
    formBody.setFocusable(true);
    itemList.setFocusable(true);
    formBody.addChild(sep, 0, 3, 0);
    formBody.addChild(itemList, 1, 100, 1);
    formBody.addChild(sep, 2, 3, 0);
    addMenuItem(formBody);

    this.form = form;
    this.formListener = source;

    if (form.title != null) {
      setTitle(form.title);
    }
    setOpenMenu(new Form2(""));
    openMenu.add(headerLabel);
    // Default flags is 12 (bits 4 and 8). A positive argument replaces it and always gets bit 8
    // added, so 1 becomes 9.
    this.flags = 12;

    String buttonLabel = strings.get(16);

    mainForm = ColorUtil.createField(buttonLabel, 10, 20, this.preferredWidth - 10, null);
    valueHolder.add(infoLabel);

    indicator = ColorUtil.createField("", 10, 20, this.preferredWidth - 10, promptLabel);
    ColorUtil.createField("", 10, 10, this.preferredWidth - 30, expandCmd);
    expandCmd.alignment = 1;

    if (flags > 0) {
      this.flags = flags | 8;
    }

    busy = true;
    itemList.clear();

    // Indexed like form.fields. Entries for hidden fields stay null, so submit code must skip
    // hidden fields before casting.
    items = new Component[form.fields.size()];
    int i = 0;

    while (true) {
      if (i >= form.fields.size()) break;
      FormField field = (FormField)form.fields.elementAt(i);
      // Types are compared with != and ==, not equals. This only matches if FormField.type holds
      // interned string constants.
      if (field.type != "hidden") {
        if (field.type == "boolean") {
          String label = field.label == null ? field.variable : field.label;
          ContactEntry2 cb = new ContactEntry2(label);
          // Only "1" and "true" check the box. Any other value, including null, leaves it
          // unchecked.
          if ("1".equals(field.value) || "true".equals(field.value)) {
            cb.setChecked(true);
          } else {
            cb.setChecked(false);
          }
          itemList.addItem(cb);
          items[i] = cb;
        } else if (field.type != "list-multi" && field.type != "list-single") {
          if (field.type == "jid-single" || field.type == "jid-multi") {
            String label = field.label == null ? "" : field.label;
            // The second argument is true for jid-multi. Prefilled JIDs (one per line) come first,
            // then every online roster contact, so a JID can appear twice.
            ChoiceBox cb = new PromptBox(label, field.type != "jid-single", strings.get(60));
            if (field.value != null && field.value.length() > 0) {
              Enumeration e = StanzaFactory.split(field.value, '\n').elements();
              while (e.hasMoreElements()) {
                String jid = (String)e.nextElement();
                cb.addItem(jid);
              }
            }
            Enumeration re = RosterScreen.buildContactVector().elements();
            while (re.hasMoreElements()) {
              Contact2 contact = (Contact2)re.nextElement();
              if (contact.isOnline()) {
                cb.addItem(contact.jid);
              }
            }
            itemList.addItem(cb);
            items[i] = cb;
          }

          // Plain if rather than else-if, but the jid and text types don't overlap, so at most one
          // branch runs.
          if (field.type == "text-private" || field.type == "text-single" || field.type == "text-multi" || field.type == "fixed") {
            String label = field.label == null ? "" : field.label;
            int constraints = 0;
            if (field.type == "text-private") {
              // text-private gets constraint 65536 and fixed gets 131072. They are ORed, so a
              // field could carry both bits.
              constraints = 65536;
            }
            if (field.type == "fixed") {
              constraints |= 131072;
            }
            TextEditField tf = new TextEditField(label, field.value, 1024, constraints);
            itemList.addItem(tf);
            if (field.type == "text-multi" || field.type == "fixed" || field.type == "text-single") {
              if (field.type == "text-multi") {
                tf.useLargeMinimum();
              }
              tf.computeRealHeight();
            }
            items[i] = tf;
          }
        } else {
          String label = field.label == null ? field.variable : field.label;
          ChoiceBox cb = new ChoiceBox(label, field.type == "list-multi");
          boolean[] checked = new boolean[field.options.size()];
          for (int j = 0; j < field.options.size(); j++) {
            String[] opt = (String[])field.options.elementAt(j);
            cb.addItem(opt[1]);
            // The stored values are one a line; an option is checked only by a whole line, so "10"
            // does not check an option whose value is "1".
            if (field.value != null && ("\n" + field.value + "\n").indexOf("\n" + opt[0] + "\n") != -1) {
              checked[j] = true;
            } else {
              checked[j] = false;
            }
          }
          cb.setChecked(checked);
          itemList.addItem(cb);
          items[i] = cb;
        }
      }
      i++;
    }

    // With instructions present, every input and any flagged button is reparented to indicator,
    // which opens the instructions popup.
    if (form.instructions != null) {
      for (int j = 0; j < items.length; j++) {
        if (items[j] != null) {
          items[j].setParent(indicator);
        }
      }

      hintText.setText(form.instructions);
      // Guard so hintText is added to mainForm only once.
      if (!mainForm.getChildren().contains(hintText)) {
        mainForm.add(hintText);
      }
      hintText.fit(true, mainForm.preferredWidth - 10);
    }

    for (int k = 0; k < form.fields.size(); k++) {
      FormField field = (FormField)form.fields.elementAt(k);
      // Hidden fields have no entry, so their description is not shown.
      if (field.description != null && items[k] != null) {
        items[k].setParent(valueHolder);
        items[k].userData = field;
      }
    }

    cancelCmd = new ImageButton(strings.get(18));
    submitCmd = new ImageButton(strings.get(17));
    backCmd = new ImageButton(strings.get(24));
    saveCmd = new ImageButton(strings.get(25));
    boolean hasSave = false;

    // Save (bit 1) and cancel (bit 4) exclude each other. Cancel is offered only when the save
    // button was not added.
    hasSave |= addCommandIf(1, saveCmd);
    if (!hasSave) {
      addCommandIf(4, cancelCmd);
    }

    addCommandIf(2, backCmd);
    // The submit button is always added last, after any flagged buttons.
    itemList.addItem(ColorUtil.wrap(submitCmd, 150));
    busy = false;
    refresh();
  }

  /**
   * 플래그가 설정된 경우 버튼을 목록에 추가합니다.
   * @return 버튼 추가 여부
   */
  private boolean addCommandIf(int flag, ImageButton btn) {
    boolean result = false;
    // Returns true only if the flag bit is set, so the caller can tell whether the button was
    // added.
    if ((flags & flag) != 0) {
      result = true;
      if (form.instructions != null) {
        btn.setParent(indicator);
      }
      itemList.addItem(ColorUtil.wrap(btn, 150));
    }
    return result;
  }

  /**
   * 화면 콘텐츠를 그립니다.
   * @param g 그래픽 컨텍스트
   */
  protected final void paintContent(Graphics g, int w, int h) {
    super.paintContent(g, w, h);
  }

  /**
   * 선택된 항목에 따라 동작을 수행하고, 필요하면 필드 값을 양식에 반영합니다.
   * @param src 이벤트 소스
   */
  public final void onItemSelected2(Component src) {
    int result = -1;
    boolean validate = false;

    // Only submit and save set validate. Cancel and the header (4), back (2) and 16 write field
    // values without checking required fields.
    if (src != submitCmd) {
      if (src == cancelCmd || src == headerLabel) {
        result = 4;
      } else if (src == saveCmd) {
        result = 1;
        validate = true;
      } else if (src == backCmd) {
        result = 2;
      } else if (src == placeholderLabel) {
        result = 16;
      } else if (src == expandCmd) {
        Component focused = getFocused();
        TextEditField tf = (TextEditField)focused;
        tf.createTextBox();
      } else if (src == infoLabel) {
        showFieldError(this, form);
      } else if (src == promptLabel) {
        pushPopup(mainForm);
        return;
      }
    } else {
      result = 8;
      validate = true;
    }

    // expandCmd and infoLabel leave result at -1, so nothing is submitted for them.
    if (result == -1) {
      return;
    }

    int focusIdx = -1;

    // Values are written into form.fields even when validation later fails. A rejected submit
    // still updates the form.
    for (int i = 0; i < form.fields.size(); i++) {
      FormField field = (FormField)form.fields.elementAt(i);
      if (field.type != "hidden") {
        // 필수 필드가 비어 있으면 그 위치를 기억한다
        if (validate) {
          if (field.required) {
            if (items[i] instanceof TextEditField) {
              String text = ((TextEditField)items[i]).getText();
              if (text == null || text.length() == 0) {
                // focusIdx ends up at the list row of the last empty required field (hidden
                // fields have no row).
                focusIdx = itemList.getItems().indexOf(items[i]);
              }
            } else if (items[i] instanceof ChoiceBox) {
              ChoiceBox lb = (ChoiceBox)items[i];
              if (lb.getSelectedIndex() < 0) {
                focusIdx = itemList.getItems().indexOf(lb);
              }
            }
          }
        }

        if (field.type == "boolean") {
          ContactEntry2 cb = (ContactEntry2)items[i];
          field.value = cb.checked ? "true" : "false";
        } else if (field.type == "list-multi" || field.type == "list-single" || field.type == "jid-single" || field.type == "jid-multi") {
          ChoiceBox lb = (ChoiceBox)items[i];
          // List types use the option index j. jid-multi takes the validCount-th checked text.
          // jid-single uses the selected text.
          boolean[] checked = lb.getChecked();
          StringBuffer sb = new StringBuffer();
          int validCount = 0;
          for (int j = 0; j < checked.length; j++) {
            if (checked[j]) {
              validCount++;
              String optValue = "";
              if (field.type == "list-multi" || field.type == "list-single") {
                String[] opt = (String[])field.options.elementAt(j);
                optValue = opt[0];
              } else if (field.type == "jid-multi") {
                optValue = lb.getCheckedTexts()[validCount - 1];
              } else if (field.type == "jid-single") {
                optValue = lb.getSelectedText();
              }
              // Values are newline-joined, e.g. options "a" and "c" checked gives "a\nc". No
              // checks gives "".
              if (validCount > 1) {
                sb.append("\n");
              }
              sb.append(optValue);
            }
          }
          if (validCount == 0) {
            field.value = "";
          } else {
            field.value = sb.toString();
          }
        } else if (field.type == "text-private" || field.type == "text-single" || field.type == "text-multi" || field.type == "fixed") {
          TextEditField tf = (TextEditField)items[i];
          field.value = tf.getText();
        }
      }
    }

    if (focusIdx >= 0) {
      itemList.setSelectedIndex(focusIdx);
      Label label = new Label(strings.get(27), (byte)0);
      label.fit(true, ((Canvas)Display2.current()).getWidth() - 60);
      Form2 errorForm = ColorUtil.createField(strings.get(30), 30, ((Canvas)Display2.current()).getWidth() - 60, label, strings.get(18), strings.get(38));
      pushPopup(errorForm);
      return;
    }

    // If the listener accepts this result, a progress chat screen opens and its session is kept,
    // so onReturn can publish to it.
    if (formListener.accepts(result)) {
      String title = titleText.text;

      pendingChat = new MessageScreen2(title, parentScreen);
      pendingSession = EventBus.subscribeUnique(pendingChat);
      Display2.current().show(pendingChat, true);
      formListener.begin(this);
    }

    // Dispatch happens whether or not the listener accepted; then this screen closes.
    formListener.dispatch(result);
    Display2.current().goBack(this);
  }

  /**
   * 선택된 필드의 설명을 팝업으로 표시합니다.
   * @param parentScreen 상위 화면
   * @param form 양식 데이터
   */
  public static void showFieldError(MenuScreen parentScreen, DataForm form) {
    // The selected row is the component of a field with a description, which carries its field.
    ItemList rows = null;
    if (parentScreen instanceof DataFormScreen) {
      DataFormScreen dfs = (DataFormScreen)parentScreen;
      rows = dfs.itemList;
    } else if (parentScreen instanceof DataFormPage) {
      DataFormPage df = (DataFormPage)parentScreen;
      rows = df.styleSet;
    }

    Component selected = (Component)rows.getItems().elementAt(rows.getSelectedIndex());
    String description = ((FormField)selected.userData).description;
    TextEditField ta = new TextEditField("", description, description.length(), 131072);
    ta.computeRealHeight();

    String title = strings.get(49);
    MenuScreen owner = parentScreen;
    Form2 form2 = ColorUtil.createField(title, 10, 20, parentScreen.preferredWidth - 20, ta);
    form2.leftLabel = "";
    form2.rightLabel = strings.get(1);
    form2.setSelectedIndex(1);
    parentScreen.pushPopup(form2);
    // Expands after pushPopup, once the popup holds the text area.
    ta.expand();
  }

  /**
   * 키 입력을 처리합니다.
   * @param key 누른 키
   */
  public final boolean handleKeyPressed(int key) {
    if (super.handleKeyPressed(key)) {
      return true;
    }
    return RosterScreen.handleKeyGlobal(key, this);
  }

  /**
   * 포커스된 아이템을 선택된 것으로 처리합니다.
   * @param item 포커스를 얻은 컴포넌트
   */
  public final void onItemFocused2(Component item) {
    onItemSelected2(item);
  }

  /**
   * @param retVal 반환값
   */
  public final void onReturn(Object retVal) {
    // Runs only once per submit because pendingSession is cleared. retVal is cast to MenuScreen
    // and takes pendingChat's parent.
    if (pendingSession != null) {
      if (pendingChat != null) {
        ((MenuScreen)retVal).parentScreen = pendingChat.parentScreen;
      }
      EventBus.publishTo(pendingSession, this);
      pendingSession = null;
    }
  }

  public static StringTable strings;

  public static void cinitclone() { strings = StringTable.load(); }

  static {
    // Registers this class under id 25 before the strings load.
    Static.regClass(25);
    cinitclone();
  }
}
