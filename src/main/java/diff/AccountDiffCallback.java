/*
 * Tells DiffUtil how an old account list became a new one. DiffUtil reads both sizes, then calls
 * areItemsTheSame on position pairs, and calls areContentsTheSame only for pairs it matched. Each
 * call reads both lists by index.
 */
package diff;

import android.support.v7.util.DiffUtil;
import android.text.TextUtils;

import java.util.List;

import oracle.idm.mobile.authenticator.account.UserAccount;

/**
 * Compares two account lists: an account is the same item by name and service name, and shows
 * the same contents while its company, icon, key and code are unchanged.
 */
public class AccountDiffCallback extends DiffUtil.Callback {

    private final List<UserAccount> newList;
    private final List<UserAccount> oldList;

    /**
     * The new list comes first here, the reverse of the field order. Both lists are kept, not
     * copied, so they must not change while a diff runs.
     */
    public AccountDiffCallback(List<UserAccount> newList, List<UserAccount> oldList) {
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        UserAccount oldAccount = oldList.get(oldPosition);
        UserAccount newAccount = newList.get(newPosition);
        // TextUtils.equals counts two nulls as equal, so accounts with no service name on either
        // side match by name alone.
        return TextUtils.equals(oldAccount.getName(), newAccount.getName())
                && TextUtils.equals(oldAccount.getServiceName(), newAccount.getServiceName());
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        UserAccount oldAccount = oldList.get(oldPosition);
        UserAccount newAccount = newList.get(newPosition);
        // The code is compared too, so a refreshed OTP makes DiffUtil report the row as changed.
        return TextUtils.equals(oldAccount.getIssuer(), newAccount.getIssuer())
                && TextUtils.equals(oldAccount.getIconName(), newAccount.getIconName())
                && TextUtils.equals(oldAccount.getKey(), newAccount.getKey())
                && TextUtils.equals(oldAccount.getOtp(), newAccount.getOtp());
    }
}
