/*
 * A group entry whose name is returned straight from its field and whose type is always Group.
 */
package jp.quatenex.linemanga.android.data;

public class GroupData extends BaseLineFriendData {
	private static final long serialVersionUID = -3695398989780637878L;
	private String name;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public LineFriendType getLineFriendType() {
		return LineFriendType.Group;
	}

}
