/*
 * Builds a setup form whose fields change with the chosen mode: pick a contact, pick a country, or
 * type by hand. buildForm fills the mode, contact and country lists once. onItemFocused2 then maps
 * the focused mode to stage 0, 1 or 2 and rebuilds the visible items; stage 0 exists only when the
 * contact loader has entries. The selected country index is shared between views and, in stage 0,
 * saved to the settings. Selecting or focusing the next command starts an InviteSender on this
 * screen, and static accessors expose the fields and the summary layout outside the instance.
 */
package app.ui;

import java.util.Vector;

/**
 * 선택한 방식에 따라 입력 필드를 바꿔 보여 주고 작업을 시작하는 화면입니다.
 */
public final class AccountSetupScreen extends MenuScreen {
  /** 저장된 국가 코드 인덱스 */
  private int selectedIndex;
  /**
   * Current mode: 0 shows the country and contact lists, 1 the country list with the name field, 2
   * the name field alone; it is set in buildForm and onItemFocused2.
   */
  private int stage;

  /** 방식 선택 목록 */
  private ChoiceBox modeList;
  /** 커맨드 버튼들 */
  private Label nextCmd = new Label(strings.get(11), (byte)0);
  private Label cancelCmd = new Label(strings.get(18), (byte)0);
  /** 게이지 표시기 */
  Gauge statusPanel;
  private TextEditField nameField;
  private ChoiceBox choiceList;
  private ChoiceBox pickList;
  private TextEditField messageField;

  /**
   * 기본 생성자입니다.
   * 저장된 국가 코드 인덱스로 입력 폼을 구성합니다.
   */
  public AccountSetupScreen() {
    statusPanel = new Gauge(strings.get(4), false, -1, 2);
    selectedIndex = -1;
    stage = 0;
    // Overwrites the -1 just set with the saved index, so the contact view can preselect that
    // country.
    selectedIndex = AppSettings.getInstance().countryCodeIndex;
    buildForm();
  }

  /**
   * 현재 단계를 반환합니다.
   * @return 현재 단계
   */
  public final int getStage() {
    return stage;
  }

  /**
   * 입력 폼을 구성합니다.
   */
  private void buildForm() {
    // busy stays true while the items are built and is cleared at the end of this method.
    super.busy = true;
    setTitle(strings.get(742));

    nameField = new TextEditField(strings.get(61), null, 64, 3);
    messageField = new TextEditField(strings.get(62), strings.get(63), 250, 524288);
    messageField.setRowLimit(3);
    messageField.computeRealHeight();
    messageField.setFocusable(false);

    modeList = new ChoiceBox(strings.get(64), false);
    Label contactsOption = new Label(strings.get(67), (byte)0);
    Label countryOption = new Label(strings.get(68), (byte)0);
    Label manualOption = new Label(strings.get(69), (byte)0);

    // The loader is created on first use, and its contact vector is read from the instance right
    // after.
    if (PimContactLoader.instance == null) {
      new PimContactLoader();
    }
    Vector contacts = PimContactLoader.instance.contacts;
    // With contacts, the contact mode is listed first and becomes the initial stage 0; without
    // them the list starts at the country mode and stage is 1.
    if (contacts.size() > 0) {
      stage = 0;
      modeList.appendItem(contactsOption);
      pickList = new ChoiceBox(strings.get(70), true, true);
      for (int i = 0; i < contacts.size(); i++) {
        ContactEntry ci = (ContactEntry)contacts.elementAt(i);
        ContactEntry2 ce = new ContactEntry2(ci);
        pickList.appendItem(ce);
      }
      pickList.setFilter(strings.get(71));
    } else {
      stage = 1;
    }

    modeList.appendItem(countryOption);
    modeList.appendItem(manualOption);
    modeList.setSelectedIndex(0);

    choiceList = new ChoiceBox(strings.get(74), false);
    Label dashItem = new Label("--");
    choiceList.appendItem(dashItem);
    String[][] availableCountries = Bootstrap.getCountries();
    // Row 0 is the "--" placeholder, so country i of the table's first row lands at list row i +
    // 1; the loop reads a fixed 251 entries from that row.
    for (int i = 0; i < 251; i++) {
      String country = availableCountries[0][i];
      Label cn = new Label(country);
      choiceList.appendItem(cn);
    }

    if (stage == 0) {
      showStageTwo();
    } else {
      showStageOne();
    }

    Form2 mf = new Form2("");
    setOpenMenu(mf);
    mf.add(cancelCmd);
    mf.add(nextCmd);
    setFocusItem(modeList);
    super.busy = false;
  }

  /**
   * 국가 목록과 이름 입력 필드를 표시합니다.
   */
  private void showStageOne() {
    clearItems();
    addMenuItem(modeList);
    addMenuItem(choiceList);
    choiceList.setSelectedIndex(0);
    nameField.setText("");
    addMenuItem(nameField);
    addMenuItem(messageField);
  }

  /**
   * 국가 목록과 연락처 선택 목록을 표시합니다.
   */
  private void showStageTwo() {
    clearItems();
    addMenuItem(modeList);
    // Index -1 (nothing saved) and 0 (the placeholder) leave the list and name untouched;
    // otherwise the code is read one row back, so list row 5 maps to code entry 4.
    if (selectedIndex > 0) {
      choiceList.setSelectedIndex(selectedIndex);
      String code = Bootstrap.getCountries()[1][selectedIndex - 1];
      if (code != null) {
        nameField.setText(code);
      }
    }
    addMenuItem(choiceList);
    addMenuItem(pickList);
    addMenuItem(messageField);
  }

  /**
   * 작업 스레드를 시작합니다.
   */
  private void startWorker() {
    new InviteSender(this).start();
  }

  public final boolean handleKeyPressed(int keyCode) {
    return super.handleKeyPressed(keyCode);
  }

  /**
   * 명령 이벤트 처리
   * @param src 이벤트 소스
   */
  public final void onItemSelected2(Component src) {
    // onItemFocused2 handles the same two commands, so focusing them acts like selecting them.
    if (src == nextCmd) {
      startWorker();
      return;
    }
    if (src == cancelCmd) {
      Display2.current().goBack(this);
    }
  }

  /**
   * 포커스 이벤트 처리
   * @param src 포커스된 항목
   */
  public final void onItemFocused2(Component src) {
    if (src == modeList) {
      int cur = modeList.getSelectedIndex();

      // 연락처 방식이 없으면 목록 인덱스가 한 칸 앞당겨져 있다
      int count = modeList.getItems().size();
      // Example: without contacts the list holds two entries, so focusing the manual entry at
      // index 1 gives stage 2; with three entries the index is the stage.
      if (count < 3) {
        cur++;
        stage = cur;
      } else {
        stage = cur;
      }

      if (stage == 1) {
        nameField.getLabel().setText(strings.get(61));
        nameField.setConstraints(3);
        showStageOne();
        setFocusItem(choiceList);
      } else if (stage == 2) {
        // Manual mode swaps the label and constraints, empties the field and drops the country
        // list from the screen.
        nameField.getLabel().setText(strings.get(59));
        nameField.setText("");
        nameField.setConstraints(1);
        clearItems();
        addMenuItem(modeList);
        addMenuItem(nameField);
        addMenuItem(messageField);
        setFocusItem(nameField);
      } else if (stage == 0) {
        showStageTwo();
        setFocusItem(choiceList);
      }
      refresh();
      return;
    }
    if (src == choiceList) {
      int listId = choiceList.getSelectedIndex();
      // Only the contact view saves the pick to settings; other stages use it just to fill the
      // name field.
      if (stage == 0) {
        selectedIndex = listId;
        AppSettings settings = AppSettings.getInstance();
        settings.countryCodeIndex = listId;
        settings.saveCountryCodeIndex();
      }

      // Picking the "--" row at index 0 clears the name field instead of looking up a code.
      if (listId > 0) {
        String code = Bootstrap.getCountries()[1][listId - 1];
        if (code != null) {
          nameField.setText(code);
        }
      } else {
        nameField.setText("");
      }

      if (stage == 0) {
        setFocusItem(pickList);
      } else {
        setFocusItem(nameField);
      }
      refresh();
      return;
    }
    if (src == nextCmd) {
      startWorker();
      return;
    }
    if (src == cancelCmd) {
      Display2.current().goBack(this);
    }
  }

  public static StringTable strings;

  static {
    Static.regClass(27);
    // Loading the table here runs before any instance exists, so the field initializers that call
    // strings.get have a table to read.
    cinitclone();
  }

  public static void cinitclone() { strings = StringTable.load(); }

  /**
   * These static accessors let code outside the instance read the form's fields and rebuild or
   * restyle it.
   */
  static ChoiceBox getChoiceList(AccountSetupScreen as) { return as.choiceList; }

  static StringTable getStrings() { return strings; }

  static TextEditField getNameField(AccountSetupScreen as) { return as.nameField; }

  static ChoiceBox getPickList(AccountSetupScreen as) { return as.pickList; }

  static int getSelectedIndex(AccountSetupScreen as) { return as.selectedIndex; }

  static TextEditField getMessageField(AccountSetupScreen as) { return as.messageField; }

  /**
   * Replaces the form with a label and the status gauge set between empty labels used as spacers;
   * the gauge is started and then stopped at once.
   */
  static void showSummary(AccountSetupScreen screen) {
    screen.clearItems();
    Label lb = new Label(strings.get(52), (byte)0);
    lb.alignment = 17;
    screen.addMenuItem(new Label("", (byte)0));
    screen.addMenuItem(lb);
    screen.addMenuItem(new Label("", (byte)0));
    screen.addMenuItem(new Label("", (byte)0));
    screen.addMenuItem(screen.statusPanel);
    screen.addMenuItem(new Label("", (byte)0));
    screen.statusPanel.start();
    screen.statusPanel.stop();
  }

  /**
   * Rebuilds every item from scratch, including the contact and country lists and the stage.
   */
  static void rebuild(AccountSetupScreen as) { as.buildForm(); }
}
