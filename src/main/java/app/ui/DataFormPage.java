package app.ui;

import java.util.Hashtable;

/**
 * 데이터 양식의 레코드를 한 페이지씩 읽기 전용으로 표시하는 화면입니다.
 */
public final class DataFormPage extends MenuScreen {
  /** 폼 필드 항목 목록 */
  ItemList styleSet;
  /** 다음 페이지 명령 */
  private Label nextCmd;
  /** 이전 페이지 명령 */
  private Label prevCmd;
  /** 필드 설명을 여는 라벨 */
  private Label okCmd;
  /** 닫기 명령 */
  private Label backCmd;
  /** 표시할 양식 */
  private DataForm formData;
  /** 결과를 받는 대상 */
  private StanzaSource listener;
  /** 설명이 있는 필드의 부모 폼 */
  private Form2 titleLabel;
  /** 현재 레코드 인덱스 */
  private int pageIndex;
  /** 양식 안내문 텍스트 */
  private Label emptyText;
  /** 필드 목록 컨테이너 */
  private RowLayout pageBody;


  /**
   * 생성자입니다.
   * @param form 표시할 양식
   * @param listener 결과를 받는 대상
   */
  public DataFormPage(DataForm form, StanzaSource listener) {
    // Close command. It sits in the opening menu and dispatches 32 to the listener.
    backCmd = new Label(strings.get(1), (byte)0);
    prevCmd = new Label(strings.get(24), (byte)0);
    nextCmd = new Label(strings.get(25), (byte)0);
    pageIndex = 0;
    emptyText = new Label("", (byte)0);
    pageBody = new RowLayout(3);
    styleSet = new ItemList();
    titleLabel = new Form2("");
    okCmd = new Label(strings.get(49), (byte)0);
    setTitle(form.title != null ? form.title : "");
    this.formData = form;
    this.listener = listener;

    if (form.instructions != null) {
      // This fits the empty label to width 100 before the text is set. Instructions are shown only
      // when a page is built.
      emptyText.fit(true, 100);
      emptyText.setText(form.instructions);
    }

    SeparatorItem sep = new SeparatorItem(0);
    pageBody.fillWidth = false;
    pageBody.addChild(sep, 0, 3, 0);
    pageBody.addChild(styleSet, 1, 100, 1);
    pageBody.addChild(sep, 2, 3, 0);
    addMenuItem(pageBody);
    // -1 passed as the fixed height.
    styleSet.setFixedHeight(-1);

    titleLabel.add(okCmd);
    setOpenMenu(new Form2(""));
    openMenu.add(backCmd);
    buildPage();
  }

  /**
   * 현재 레코드의 필드들로 페이지를 구성합니다.
   */
  private void buildPage() {
    // An empty or out-of-range record index leaves the page as it is. With no records, the list
    // stays empty.
    if (formData.records.size() <= pageIndex) {
      return;
    }

    styleSet.clear();

    if (formData.instructions != null) {
      styleSet.addItem(new Label(strings.get(16), (byte)0));
      styleSet.addItem(emptyText);
    }

    Hashtable ht = (Hashtable)formData.records.elementAt(pageIndex);
    for (int i = 0; i < formData.fields.size(); i++) {
      FormField field = (FormField)formData.fields.elementAt(i);
      // A variable that is missing from this record shows as an empty value.
      String value = (String)ht.get(field.variable);
      if (value == null) {
        value = "";
      }

      String label = field.label != null ? field.label : field.variable;
      // Any label containing "fixed_" is blanked. Text items then have no caption, and other items
      // skip the caption label.
      if (label.indexOf("fixed_") >= 0) {
        label = "";
      }

      Component component = null;
      // Text types show as a read-only text field (131072). Other non-hidden types show as a
      // caption plus a value label.
      if (field.type != "text-multi" && field.type != "fixed" && field.type != "text-single") {
        if (field.type != "hidden") {
          if (label.length() > 0) {
            styleSet.addItem(new Label(label, (byte)0));
          }
          component = new Label(value, (byte)0);
          styleSet.addItem(component);
        }
      } else {
        TextEditField tf = new TextEditField(label, value, 1024, 131072);
        styleSet.addItem(tf);
        tf.computeRealHeight();
        component = tf;
      }
      if (field.description != null && component != null) {
        component.setParent(titleLabel);
        component.userData = field;
      }
    }

    // 페이지 이동 명령은 가능한 방향만 다시 추가한다
    Form2 menu = openMenu;
    // Both navigation commands are removed first, so repeated builds never add duplicates.
    menu.remove(prevCmd);
    menu.remove(nextCmd);

    if (pageIndex > 0) {
      menu.add(prevCmd);
    }
    if (pageIndex < formData.records.size() - 1) {
      menu.add(nextCmd);
    }

    refresh();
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
   * 선택된 명령에 따라 페이지를 이동하거나 화면을 닫습니다.
   * @param src 이벤트 소스
   */
  public final void onItemSelected2(Component src) {
    if (src == backCmd) {
      listener.dispatch(32);
      Display2.current().goBack(this);
      return;
    }
    if (src == nextCmd) {
      // pageIndex isn't bounded here. It relies on next/prev being shown only when the move stays
      // in range.
      pageIndex++;
    } else if (src == prevCmd) {
      pageIndex--;
    } else if (src == okCmd) {
      DataFormScreen.showFieldError(this, formData);
    }
    // Runs for any source except back, including okCmd, and rebuilds the current page.
    buildPage();
  }

  public static StringTable strings;

  public static void cinitclone() { strings = StringTable.load(); }

  static {
    Static.regClass(26);
    cinitclone();
  }
}
