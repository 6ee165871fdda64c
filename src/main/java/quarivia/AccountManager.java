/*
 * Keeps the phone's list of SIP accounts, decides which one is the main account, and keeps that
 * main account in step with the core's global configuration. Every add path (string, parts, exact,
 * set-main, and bulk loadFromString) ends in addOrMergeAccount, which merges into a matching entry
 * or appends a new one, adjusts mainFlag, enabled and secondaryState, re-registers endpoints and
 * calls saveAccounts. The list is stored as one separator-joined string in app.extraAccounts and
 * the "extraregisteraccounts" config, which the constructor and applyAccountsString read back.
 * Static helpers act on PhoneCore.getCurrentInstance().accountManager. The loading flag holds back
 * saves during bulk loads, and temporary instances skip saving and the global-config updates.
 */
package quarivia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AccountManager {
	/**
	 * Core instance every method reads settings from and logs through; the constructor replaces a
	 * null argument with PhoneCore.getDefaultInstance().
	 */
	public PhoneCore app = null;
	/**
	 * Cached answer for hasSecondaryAccount: 0 means no enabled secondary, 1 means one exists, and
	 * -1 (set after promotions and deletions) means unknown, which makes the next
	 * hasSecondaryAccount call rescan the list.
	 */
	public int secondaryState = 0;
	/** Accounts Support */
	public List accounts = null;
	/**
	 * Set only by the constructor; a temporary manager is never installed as app.accountManager
	 * and skips saveAccounts, setGlobalAccount and endpoint changes.
	 */
	public boolean temporary = false;
	/**
	 * True only while loadFromString runs, so the many nested adds do not each rewrite the saved
	 * string; one save happens at the end instead.
	 */
	boolean loading = false;

	/**
	 * Builds a normal (non-temporary) manager that may load the stored accounts and install itself
	 * on the core.
	 */
	public AccountManager(PhoneCore pApp) {
		initialize(pApp, false);
	}

	/**
	 * Temp true gives a scratch manager with a null list that touches neither the core's fields
	 * nor its config.
	 */
	public AccountManager(PhoneCore pApp, boolean Temp) {
		initialize(pApp, Temp);
	}

	/**
	 * Shared constructor body; any exception is logged and leaves the object half set up, with
	 * accounts possibly still null.
	 */
	private void initialize(PhoneCore pApp, boolean Temp) {
		try {
			this.app = pApp;
			this.temporary = Temp;
			if (this.app == null) {
				this.app = PhoneCore.getDefaultInstance();
			}
			// A temporary manager returns here, before any loading, so its list stays null until
			// the first add.
			if (Temp) {
				return;
			}
			boolean loaded = false;
			// An empty cached string is refilled from config; app.extraAccounts is expected
			// non-null here, since length() is called on it.
			if (this.app.extraAccounts.length() < 1) {
				this.app.extraAccounts = this.app
						.getConfigValue("extraregisteraccounts");
			}
			// The literal "null" is the stored marker for an emptied list, so it is not parsed as
			// an account.
			if ((this.app.extraAccounts.length() > 0)
					&& (!this.app.extraAccounts.equalsIgnoreCase("null"))) {
				loaded = loadFromString(this.app.extraAccounts);
			}
			// The core's manager is replaced only when this one loaded something or the current
			// one holds no accounts, so an empty new manager does not displace a populated one.
			if ((loaded) || (this.app.accountManager == null)
					|| (this.app.accountManager.accounts == null)
					|| (this.app.accountManager.accounts.size() < 1)) {
				this.app.accountManager = this;
			}
		} catch (Throwable e) {
			if (this.app != null) {
				this.app.logException(2, "(accounts) Ctor", e);
			}
		}
	}

	/**
	 * Passing null makes applyAccountsString fall back to the "extraregisteraccounts" config
	 * value.
	 */
	public static boolean applyStoredAccounts() {
		return applyAccountsString(null);
	}

	/**
	 * Applies a whole account list to the current core: a null or empty argument reads config,
	 * anything under 3 characters is rejected, and "null" clears every account. On success the
	 * manager is installed as appInst.accountManager, but not when the result is only the global
	 * account.
	 */
	public static boolean applyAccountsString(String accounts) {
		PhoneCore appInst = PhoneCore.getCurrentInstance();
		if (appInst == null) {
			return false;
		}
		if ((accounts == null) || (accounts.length() < 1)) {
			accounts = appInst.getConfigValue("extraregisteraccounts");
		}
		// The 3-character minimum comes before the "null" check, so "null" (4 characters) still
		// reaches the clearing branch.
		if ((accounts == null) || (accounts.length() < 3)) {
			return false;
		}
		if (accounts.equalsIgnoreCase("null")) {
			appInst.extraAccounts = "";
			appInst.accountState = 0;
			if (appInst.accountManager != null) {
				appInst.accountManager.clearAccounts();
			}
			return true;
		}
		// An existing manager is reused so the new entries merge into the current list rather than
		// replace it.
		AccountManager manager = appInst.accountManager;
		if (manager == null) {
			manager = new AccountManager(appInst);
		}
		if (manager.loadFromString(accounts)) {
			boolean exact_uri = true;
			// In mode 2 the global-only test uses isSameTarget instead of isExactMatch.
			if (appInst.getMode() == 2) {
				exact_uri = false;
			}
			if (manager.isOnlyGlobalAccount(exact_uri)) {
				if (appInst.logLevel >= 5) {
					appInst
							.logMessage(5,
									"EVENT, (accounts) ignore main account only with exactmatch: "
											+ PhoneCore.boolToString(exact_uri));
				}
				// Returning false here does not undo the load: an existing manager has already
				// merged the accounts, it simply is not reassigned.
				return false;
			}
			appInst.accountManager = manager;
			return true;
		}
		return false;
	}

	/**
	 * Clears the current core's manager; false when there is no core or manager, otherwise the
	 * result of clearAccounts.
	 */
	public static boolean clearAll() {
		PhoneCore appInst = PhoneCore.getCurrentInstance();
		if (appInst == null) {
			return false;
		}
		if (appInst.accountManager == null) {
			return false;
		}
		return appInst.accountManager.clearAccounts();
	}

	/**
	 * isMain -1 means the account's own mainFlag decides, and isFromString false allows merging
	 * and domain-only matching.
	 */
	private Account addOrMerge(Account newAccount) {
		Account result = null;
		result = addOrMergeAccount(newAccount, -1, false);
		return result;
	}

	/**
	 * Central add path. isMain is -1 to take the flag from newAccount (or from a matched entry), 0
	 * for secondary, and 1 or more for main. isFromString true replaces a matched entry with
	 * copyFrom. False uses mergeFrom and lets a URI-only account match by domain. Returns the
	 * entry now stored (the existing one or newAccount) or null when nothing was stored or an
	 * exception occurred.
	 */
	private Account addOrMergeAccount(Account newAccount, int isMain,
			boolean isFromString) {
		try {
			if (newAccount == null) {
				return null;
			}
			// Unusable accounts are dropped before any state changes.
			if (!newAccount.isUsable()) {
				if (this.app.logLevel >= 5) {
					this.app.logMessage(5,
							"EVENT, (accounts) add not valid "
									+ newAccount.describe());
				}
				return null;
			}
			// Only non-exact adds can be URI-only; an empty account then matches an entry on
			// sameDomain alone instead of isSameAs.
			boolean isUriOnly = false;
			if (!isFromString) {
				isUriOnly = newAccount.isEmpty();
			}
			if (this.app.logLevel >= 12) {
				this.app.logMessage(12, "EVENT, (accounts) add or merge try for: "
								+ newAccount.describe()
								+ " setasmain: "
								+ PhoneCore.intToString(isMain)
								+ " isurionly: "
								+ PhoneCore.boolToString(isUriOnly)
								+ " exactset: "
								+ PhoneCore.boolToString(isFromString));
			}
			// A disabled account cannot stay main. Example: disabled with mainFlag 1 and isMain -1
			// gives mainFlag 0, so isMain becomes 0 and enabled stays false. An explicit isMain 1
			// instead re-enables it below.
			if (!newAccount.enabled) {
				newAccount.mainFlag = 0;
			}
			if (isMain < 0) {
				isMain = newAccount.mainFlag;
			}
			if (isMain > 0) {
				newAccount.enabled = true;
			}
			boolean is_new = false;
			// The first add into a null list creates a synchronized list and, for non-temporary
			// managers, seeds it with the account built from the core's current config, marked
			// originGlobal.
			if (this.accounts == null) {
				if (this.app.logLevel >= 5) {
					this.app.logMessage(5, "EVENT, (accounts) add init accounts list");
				}
				is_new = true;
				this.secondaryState = 0;
				this.accounts = Collections
						.synchronizedList(new ArrayList());
				if (!this.temporary) {
					Account gl = getGlobalAccount();
					if (gl != null) {
						gl.originGlobal = true;
						if (this.app.logLevel >= 5) {
							this.app.logMessage(5, "EVENT, (accounts) add new (global): "
											+ gl.describe());
						}
						if (this.accounts.add(gl)) {
							// For a main or unspecified request, an incoming account equal to the
							// seeded global is not stored; the global entry is saved and returned
							// instead. An explicit main request that differs demotes the global
							// entry.
							if (isMain != 0) {
								if (((isUriOnly) && (gl
										.sameDomain(newAccount)))
										|| (gl.isSameAs(newAccount, isUriOnly))) {
									if (this.app.logLevel >= 7) {
										this.app.logMessage(7, "EVENT, (accounts) add is same as global main: "
														+ gl.describe());
									}
									// A set transport on the incoming account replaces an unset
									// (negative) transport on the stored entry with 0, not with
									// the incoming value; the same rule recurs below and in
									// setGlobalAccount.
									if ((newAccount.transport >= 0)
											&& (gl.transport < 0)) {
										gl.transport = 0;
									}
									saveAccounts();
									return gl;
								}
								if (isMain >= 1) {
									gl.mainFlag = 0;
								}
							} else {
								// A secondary request leaves the seeded global as main, and the
								// change is announced with target -1.
								onMainAccountChanged(gl, -1);
							}
						} else if (this.app.logLevel >= 5) {
							this.app.logMessage(5, "WARNING, (accounts) add global failed: "
											+ gl.describe());
						}
					} else {
						if (this.app.logLevel >= 12) {
							this.app.logMessage(12, "EVENT, (accounts) no previous global account");
						}
						// With nothing in the core config and no flag given, the first stored
						// account becomes main.
						if (isMain < 0) {
							isMain = 1;
						}
					}
				}
			}
			// This block only logs; it classifies the switch as same, similar (same endpoint
			// identity) or different from the current main.
			if ((isMain > 0) && (this.app.logLevel >= 5)) {
				if (this.temporary) {
					this.app.logMessage(5,
							"EVENT, (accounts) (warn) add set main account for temporary: "
									+ newAccount.describe());
				}
				Account old_main = getMainAccount();
				if (old_main != null) {
					if (((isUriOnly) && (old_main.sameDomain(newAccount)))
							|| (old_main
									.isSameAs(newAccount, isUriOnly))) {
						this.app.logMessage(5,
								"EVENT, (accounts) add switch main account same: "
										+ newAccount.describe());
					} else if (newAccount
							.isSameEndpointIdentity(old_main)) {
						this.app.logMessage(5,
								"EVENT, (accounts) add switch main account similar: "
										+ newAccount.describe()
										+ " (from: "
										+ old_main.describe() + ")");
					} else {
						this.app.logMessage(5,
								"EVENT, (accounts) add switch main account: "
										+ newAccount.describe()
										+ " (from: "
										+ old_main.getUserAtDomain()
										+ ")");
					}
				} else if (is_new) {
					this.app.logMessage(5, "EVENT, (accounts) add set first main account: "
									+ newAccount.describe());
				} else {
					this.app.logMessage(5, "EVENT, (accounts) add switch main account: "
									+ newAccount.describe());
				}
			}
			// Wildcards let the search fall back to the first same-domain entry when no entry has
			// the same endpoint identity.
			Account old = findMatchingAccount(newAccount, true);
			if (old != null) {
				// An unspecified request keeps the matched entry's current flag.
				if (isMain < 0) {
					isMain = old.mainFlag;
				}
				// Snapshot taken before clearOldMain, which also demotes old, so the branches
				// below can still tell whether old was main.
				int old_main_mode = old.mainFlag;
				// Promoting a non-main match demotes every main first, keeping a single main
				// entry.
				if ((isMain >= 1) && (old_main_mode < 1)
						&& (!this.temporary)) {
					if (this.app.logLevel >= 5) {
						this.app.logMessage(5,
								"EVENT, (accounts) add change to main account a: "
										+ newAccount.describe());
					}
					this.secondaryState = -1;
					clearOldMain();
				}
				// Identical match: no merge, only flag, enabled and transport updates on the
				// stored entry, which is returned.
				if (((isUriOnly) && (old.sameDomain(newAccount)))
						|| (old.isSameAs(newAccount, isUriOnly))) {
					if (this.app.logLevel >= 5) {
						this.app.logMessage(5, "EVENT, (accounts) add already exists (same): "
										+ newAccount.describe());
					}
					if ((newAccount.transport >= 0)
							&& (old.transport < 0)) {
						old.transport = 0;
					}
					// A promotion to main pushes old into the core config with canUpdateCore
					// false, so no new registration starts, and marks its register endpoint as not
					// incoming.
					if (isMain >= 1) {
						if (old_main_mode < 1) {
							this.secondaryState = -1;
							old.mainFlag = isMain;
							if (!this.temporary) {
								if (this.app.logLevel >= 5) {
									this.app.logMessage(5,
											"EVENT, (accounts) add change existing to main: "
													+ old.describe());
								}
								setGlobalAccount(old, false);
								Endpoint r_ep = old.getRegisterEndpoint();
								if (r_ep != null) {
									r_ep.isIncoming = false;
								}
								saveAccounts();
							}
						}
					} else {
						// A secondary request enables the stored entry only when the incoming one
						// is enabled; a main entry being demoted has its register endpoint marked
						// incoming.
						if (newAccount.enabled) {
							old.enabled = true;
						}
						if (newAccount.enabled) {
							this.secondaryState = 1;
						}
						if (old_main_mode > 0) {
							old.mainFlag = isMain;
							if (!this.temporary) {
								if (this.app.logLevel >= 5) {
									this.app.logMessage(5,
											"EVENT, (accounts) add change existing to secondary: "
													+ old.describe());
								}
								Endpoint r_ep = old.getRegisterEndpoint();
								if (r_ep != null) {
									r_ep.isIncoming = true;
								}
								saveAccounts();
							}
						}
					}
					// isMain was resolved from old.mainFlag above when unspecified, so this
					// assignment leaves an unchanged request's flag as it was.
					old.mainFlag = isMain;
					return old;
				}
				// Promoting a differing match marks the timer's active endpoint as incoming when
				// newAccount scores it below 1, so that endpoint is no longer treated as the main
				// one.
				if ((isMain >= 1) && (old_main_mode < 1)
						&& (!this.temporary)) {
					if (this.app.logLevel >= 5) {
						this.app.logMessage(5,
								"EVENT, (accounts) add change to main account b: "
										+ newAccount.describe());
					}
					this.secondaryState = -1;
					if (this.app.mainTimer != null) {
						Endpoint a_ep = this.app.mainTimer
								.getActiveEndpoint();
						if ((a_ep != null)
								&& (newAccount.scoreEndpoint(a_ep) < 1)) {
							a_ep.isIncoming = true;
						}
					}
				}
				// Computed before merging, because copyFrom or mergeFrom changes old and the
				// comparison would then find nothing.
				boolean is_changed = old.hasChangesFrom(newAccount);
				if (isMain >= 0) {
					newAccount.mainFlag = isMain;
				}
				if (this.app.logLevel >= 5) {
					this.app.logMessage(5,
							"EVENT, (accounts) add merge (changed:"
									+ PhoneCore.boolToString(is_changed)
									+ ") : " + newAccount.describe()
									+ " (to account: " + old.describe() + ")");
				}
				boolean merged = false;
				if (isFromString) {
					merged = old.copyFrom(newAccount);
				} else {
					merged = old.mergeFrom(newAccount);
				}
				// After a merge a main entry is pushed to the core config; canUpdateCore is true
				// only if it was not main before, so only a promotion can start core registration.
				if (merged) {
					if (old.mainFlag >= 1) {
						if (!this.temporary) {
							setGlobalAccount(old, old_main_mode < 1);
						}
					} else if (newAccount.enabled) {
						this.secondaryState = 1;
					}
					if (!this.temporary) {
						// The merged data is applied to the live register endpoint. It
						// re-registers with "account change" when content changed, or with
						// "account readd" when regState is 2 or 3, shown as Failed and
						// Unregistered by getRegStateString.
						Endpoint r_ep = old.getRegisterEndpoint();
						if (r_ep != null) {
							if (this.app.logLevel >= 5) {
								r_ep.log(5,
										"EVENT, (accounts) add apply account changes: "
												+ newAccount
														.describe());
							}
							newAccount.getEndpoint(r_ep);
							if (is_changed) {
								r_ep.register("account change");
							} else if (r_ep.regState >= 2) {
								r_ep.register("account readd");
							}
							// With auto switching on, a main-account change schedules a main-timer
							// task after 3500 to act on the new main.
							if ((this.app.autoSwitchEnabled)
									&& (this.app.mainTimer != null)
									&& (newAccount.mainFlag >= 1)) {
								this.app.mainTimer
										.schedule(
												3500L,
												"change main account");
							}
						}
						saveAccounts();
					}
					return old;
				}
				// When the merge fails, control falls through and newAccount is appended as a
				// separate entry.
				if (this.app.logLevel >= 2) {
					this.app.logMessage(2,
							"WARNING, (accounts) add merge failed: "
									+ newAccount.describe()
									+ " (to account: " + old.describe()
									+ ")");
				}
			}
			// New-entry path: the resolved flag wins, and a still-negative flag is stored as 0 so
			// later checks see secondary.
			if (isMain >= 0) {
				newAccount.mainFlag = isMain;
			}
			if (newAccount.mainFlag < 0) {
				newAccount.mainFlag = 0;
			}
			// A new main demotes all other entries and marks the timer's active endpoint incoming
			// when newAccount scores it below 1.
			if (newAccount.mainFlag >= 1) {
				clearOldMain();
				if ((!this.temporary) && (this.app.mainTimer != null)) {
					Endpoint a_ep = this.app.mainTimer
							.getActiveEndpoint();
					if ((a_ep != null)
							&& (newAccount.scoreEndpoint(a_ep) < 1)) {
						a_ep.isIncoming = true;
					}
				}
			}
			// After the append a main entry becomes the global account with core registration
			// allowed; an enabled secondary sets secondaryState to 1 and the core's accountState
			// to 2.
			if (this.accounts.add(newAccount)) {
				if (this.app.logLevel >= 5) {
					this.app.logMessage(5, "EVENT, (accounts) add new: "
									+ newAccount.describe());
				}
				if (!this.temporary) {
					if (newAccount.mainFlag >= 1) {
						setGlobalAccount(newAccount, true);
					} else if (newAccount.enabled) {
						this.secondaryState = 1;
						this.app.accountState = 2;
					}
					if ((this.app.autoSwitchEnabled)
							&& (this.app.mainTimer != null)
							&& (newAccount.mainFlag >= 1)) {
						this.app.mainTimer.schedule(3500L,
								"add main account");
					}
					saveAccounts();
				}
				return newAccount;
			}
			if (this.app.logLevel >= 5) {
				this.app.logMessage(5, "WARNING, (accounts) add failed: "
								+ newAccount.describe());
			}
			if ((newAccount.mainFlag >= 1) && (!this.temporary)) {
				setGlobalAccount(newAccount, true);
			}
		} catch (Throwable e) {
			this.app.logException(2, "(accounts) add AddOrMerge", e);
		}
		return null;
	}

	/**
	 * Non-exact add: merges into a matching entry or appends, with the account's own mainFlag
	 * deciding its role.
	 */
	public Account addAccount(Account newAccount) {
		return addOrMerge(newAccount);
	}

	/**
	 * Parses one account string into a fresh Account; null, empty or unparsable input returns null
	 * without touching the list.
	 */
	public Account addAccountFromString(String accountStr) {
		if ((accountStr == null) || (accountStr.length() < 1)) {
			return null;
		}
		Account n_acc = new Account(this.app);
		if (n_acc.loadFromString(accountStr)) {
			return addAccount(n_acc);
		}
		return null;
	}

	/**
	 * Exact add: a matched entry is overwritten with copyFrom and URI-only domain matching is off;
	 * loadFromString's items do not use this path.
	 */
	public Account addExactAccount(Account existing) {
		return addOrMergeAccount(existing, -1, true);
	}

	/**
	 * Same as addAccountFromString but stores through addExactAccount.
	 */
	public Account addExactAccountFromString(String accountStr) {
		if ((accountStr == null) || (accountStr.length() < 1)) {
			return null;
		}
		Account n_acc = new Account(this.app);
		if (n_acc.loadFromString(accountStr)) {
			return addExactAccount(n_acc);
		}
		return null;
	}

	/**
	 * enabled is set before loadFrom so the parsed account keeps it; isMain goes to loadFrom, and
	 * addAccount then reads the resulting mainFlag.
	 */
	public Account addAccountFromParts(String server, String proxy,
			String user, String authUser, String displayName,
			String password, int transportType, long regExpires, int isMain,
			boolean enabled) {
		Account n_acc = new Account(this.app);
		n_acc.enabled = enabled;
		if (n_acc.loadFrom(server, proxy, user, authUser, displayName,
				password, transportType, regExpires, isMain, false)) {
			return addAccount(n_acc);
		}
		return null;
	}

	/**
	 * Deletion with partial matching allowed, so a same-domain entry is removed when no exact
	 * identity match exists.
	 */
	public boolean deleteAccount(Account account) {
		return removeAccount(account, true);
	}

	/**
	 * Removes at most one entry: first the first entry with the same endpoint identity, then, only
	 * if isPartial, the first same-domain entry. Deleting a main clears the core config when the
	 * account matches the global default and promotes findMainAccount(2, false)'s choice when it
	 * is a different identity. Deleting a secondary marks secondaryState unknown. Returns false
	 * when nothing matched, when the list or argument is null, or on an exception.
	 */
	public boolean removeAccount(Account account, boolean isPartial) {
		try {
			if ((account == null) || (this.accounts == null)) {
				return false;
			}
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account a = (Account) it.next();
				if (account.isSameEndpointIdentity(a)) {
					it.remove();
					if (this.app.logLevel >= 5) {
						this.app.logMessage(5, "EVENT, (accounts) delete (exact match): "
										+ a.describe());
					}
					// The removed entry is passed to account.fillMissingFrom before
					// account.mainFlag is tested, so the main/secondary decision is made on the
					// argument after that call.
					account.fillMissingFrom(a);
					if (account.mainFlag >= 1) {
						if (!this.temporary) {
							if (account.matchesGlobalDefault()) {
								clearGlobalAccount();
							}
							Account m_inc = findMainAccount(2, false);
							if ((m_inc != null)
									&& (!m_inc.isSameEndpointIdentity(account))) {
								setMainAccount(m_inc);
							}
						}
					} else {
						this.secondaryState = -1;
					}
					saveAccounts();
					return true;
				}
			}
			if (isPartial) {
				// Partial pass: the same steps as above, but matched by domain only.
				for (Iterator it = this.accounts.iterator(); it.hasNext();) {
					Account a = (Account) it.next();
					if (account.sameDomain(a)) {
						it.remove();
						if (this.app.logLevel >= 5) {
							this.app.logMessage(5, "EVENT, (accounts) delete (partial match): "
											+ a.describe());
						}
						account.fillMissingFrom(a);
						if (account.mainFlag >= 1) {
							if (!this.temporary) {
								if (account.matchesGlobalDefault()) {
									clearGlobalAccount();
								}
								Account m_inc = findMainAccount(2, false);
								if ((m_inc != null)
										&& (!m_inc
												.isSameEndpointIdentity(account))) {
									setMainAccount(m_inc);
								}
							}
						} else {
							this.secondaryState = -1;
						}
						saveAccounts();
						return true;
					}
				}
			}
			if (this.app.logLevel >= 5) {
				this.app.logMessage(5, "EVENT, (accounts) delete not found: "
								+ account.describe());
			}
		} catch (Throwable e) {
			this.app.logException(2, "(accounts) Del", e);
		}
		return false;
	}

	/**
	 * Parses the string and deletes with partial matching; false for empty input, no list, or an
	 * unparsable string.
	 */
	public boolean deleteAccountFromString(String accountStr) {
		if ((accountStr == null) || (accountStr.length() < 1)) {
			return false;
		}
		if (this.accounts == null) {
			return false;
		}
		Account n_acc = new Account(this.app);
		if (n_acc.loadFromString(accountStr)) {
			return deleteAccount(n_acc);
		}
		return false;
	}

	/**
	 * Drops the whole list (the next add reseeds it from the core config) and saves. Because
	 * toDisplayString returns "" for a null list, the stored value becomes an empty string.
	 * Returns true only if a list existed.
	 */
	public boolean clearAccounts() {
		boolean result = false;
		if (this.accounts != null) {
			result = true;
		}
		this.accounts = null;
		this.secondaryState = 0;
		if (!this.temporary) {
			this.app.extraAccounts = "";
			this.app.accountState = 0;
		}
		saveAccounts();
		return result;
	}

	/**
	 * Uses findMatchingAccount without wildcards, so only an endpoint-identity match counts.
	 */
	public boolean containsAccount(Account checkAccount) {
		if (checkAccount == null) {
			return false;
		}
		if (findMatchingAccount(checkAccount, false) != null) {
			return true;
		}
		return false;
	}

	/**
	 * user and displayName compare ignoring case, but authUser compares case-sensitively. Null and
	 * empty names return false.
	 */
	public boolean usernameExists(String username) {
		try {
			if ((username == null) || (username.length() < 1)) {
				return false;
			}
			if (this.accounts == null) {
				return false;
			}
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account account = (Account) it.next();
				if ((account != null)
						&& ((account.user.equalsIgnoreCase(username)) || (
								account.displayName.equalsIgnoreCase(username)) || (
								account.authUser.equals(username)))) {
					return true;
				}
			}
		} catch (Throwable e) {
			this.app.logException(2, "(accounts) UsernameExists", e);
		}
		return false;
	}

	/**
	 * True when any entry's server or proxy equals the argument, ignoring case.
	 */
	public boolean serverExists(String server) {
		try {
			if ((server == null) || (server.length() < 1)) {
				return false;
			}
			if (this.accounts == null) {
				return false;
			}
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account account = (Account) it.next();
				if ((account != null)
						&& ((account.server.equalsIgnoreCase(server)) || (
								account.proxy.equalsIgnoreCase(server)))) {
					return true;
				}
			}
		} catch (Throwable e) {
			this.app.logException(2, "(accounts) ServerExists", e);
		}
		return false;
	}

	/**
	 * Compares each non-empty server with the last non-empty server seen, and proxies the same way
	 * on their own. Example: servers "a", "", "A" give false; "a", "b" give true. Empty values
	 * never count as a difference.
	 */
	public boolean hasDifferentServers() {
		try {
			if (this.accounts == null) {
				return false;
			}
			String lastServer = "";
			String lastProxy = "";
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account account = (Account) it.next();
				if (account == null) {
					continue;
				}
				if ((lastServer.length() > 0) && (account.server.length() > 0)
						&& (!lastServer.equalsIgnoreCase(account.server))) {
					return true;
				}
				if ((lastProxy.length() > 0) && (account.proxy.length() > 0)
						&& (!lastProxy.equalsIgnoreCase(account.proxy))) {
					return true;
				}
				if (account.server.length() > 0) {
					lastServer = account.server;
				}
				if (account.proxy.length() > 0) {
					lastProxy = account.proxy;
				}
			}
			return false;
		} catch (Throwable e) {
			this.app.logException(2, "(accounts) ServerExists", e);
		}
		return false;
	}

	/**
	 * A URI is local when app.isSameUser matches it against any entry's user, authUser or
	 * displayName.
	 */
	public boolean isLocalUri(String uri) {
		try {
			if ((uri == null) || (uri.length() < 1)) {
				return false;
			}
			if (this.accounts == null) {
				return false;
			}
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account account = (Account) it.next();
				if (account == null) {
					continue;
				}
				if (this.app.isSameUser(uri, account.user)) {
					return true;
				}
				if (this.app.isSameUser(uri, account.authUser)) {
					return true;
				}
				if (this.app.isSameUser(uri, account.displayName)) {
					return true;
				}
			}
		} catch (Throwable e) {
			this.app.logError(2, "(accounts) MessageIsForLocalUser", e);
		}
		return false;
	}

	/**
	 * True only when the list holds exactly one entry and that entry is enabled and isSameAs the
	 * argument in URI-only mode; a disabled single entry gives false.
	 */
	public boolean isMatchingSecondary(Account account) {
		if ((this.accounts == null) || (account == null)) {
			return false;
		}
		if (this.accounts.size() != 1) {
			return false;
		}
		for (Iterator it = this.accounts.iterator(); it.hasNext();) {
			Account acc = (Account) it.next();
			if ((acc == null) || (!acc.enabled)) {
				continue;
			}
			if (acc.isSameAs(account, true)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns -1 for null, 0 when not stored, 2 for a stored main entry and 1 for a stored
	 * non-main one. Finding an enabled secondary also sets secondaryState to 1.
	 */
	public int getAccountState(Account account) {
		if (account == null) {
			return -1;
		}
		Account acc = findMatchingAccount(account, false);
		if (acc != null) {
			if (acc.mainFlag >= 1) {
				return 2;
			}
			if (acc.enabled) {
				this.secondaryState = 1;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * An unparsable string also yields -1, the same as empty input.
	 */
	public int getAccountStateByString(String accountStr) {
		if ((accountStr == null) || (accountStr.length() < 1)) {
			return -1;
		}
		Account look = new Account(this.app);
		if (!look.loadFromString(accountStr)) {
			return -1;
		}
		return getAccountState(look);
	}

	/**
	 * Parses the string into a throwaway Account and searches with it; parse failures return null.
	 */
	public Account findAccount(String accountStr, boolean allowWildcards) {
		if ((accountStr == null) || (accountStr.length() < 1)) {
			return null;
		}
		Account look = new Account(this.app);
		if (!look.loadFromString(accountStr)) {
			return null;
		}
		return findMatchingAccount(look, allowWildcards);
	}

	/**
	 * Either way the first entry with the same endpoint identity is returned. Only when none
	 * exists and wildcards are allowed is the first same-domain entry used. A null argument or
	 * list, or an exception, gives null.
	 */
	public Account findMatchingAccount(Account account, boolean allowWildcards) {
		try {
			if ((account == null) || (this.accounts == null)) {
				return null;
			}
			boolean has_exact = false;
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account a = (Account) it.next();
				if (account.isSameEndpointIdentity(a)) {
					if (account.enabled) {
						return a;
					}
					has_exact = true;
				}
			}
			if (has_exact) {
				for (Iterator it = this.accounts.iterator(); it.hasNext();) {
					Account a = (Account) it.next();
					if (account.isSameEndpointIdentity(a)) {
						return a;
					}
				}
			}
			if (allowWildcards) {
				for (Iterator it = this.accounts.iterator(); it.hasNext();) {
					Account a = (Account) it.next();
					if (account.sameDomain(a)) {
						return a;
					}
				}
			}
		} catch (Throwable e) {
			this.app.logException(2, "(accounts) Find", e);
		}
		return null;
	}

	/**
	 * Picks the non-fcm entry with the highest scoreEndpoint for the endpoint; ties keep the
	 * earlier entry and a best score of 0 returns null.
	 */
	public Account findAccountForRegistration(Endpoint idealEp) {
		Account result = null;
		try {
			if ((idealEp == null) || (this.accounts == null)) {
				return null;
			}
			int max_score = 0;
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account a = (Account) it.next();
				if ((a != null) && (!a.fcm)) {
					int score = a.scoreEndpoint(idealEp);
					if (score > max_score) {
						max_score = score;
						result = a;
					}
				}
			}
		} catch (Throwable e) {
			this.app.logException(2, "(accounts) FindForEp", e);
		}
		return result;
	}

	/**
	 * An empty or missing list gives false. An empty string gives true, and an unparsable string
	 * gives true because the list is non-empty at that point.
	 */
	public boolean hasOtherAccountFromString(String accountStr) {
		if ((this.accounts == null) || (this.accounts.size() <= 0)) {
			return false;
		}
		if ((accountStr == null) || (accountStr.length() < 1)) {
			return true;
		}
		Account account = new Account(this.app);
		if (!account.loadFromString(accountStr)) {
			if (this.accounts.size() > 0) {
				return true;
			}
			return false;
		}
		return hasOtherAccount(account);
	}

	/**
	 * True when some enabled entry lies outside the context's domain, or any enabled entry exists
	 * for a null context. An exception also returns true.
	 */
	public boolean hasOtherAccount(Account context) {
		try {
			if ((this.accounts == null) || (this.accounts.size() <= 0)) {
				return false;
			}
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account account = (Account) it.next();
				if ((account != null) && (account.enabled)
						&& ((context == null) || (!context.sameDomain(account)))) {
					return true;
				}
			}
		} catch (Throwable e) {
			this.app.logException(2, "(accounts) HasOtherAccount", e);
			return true;
		}
		return false;
	}

	/**
	 * useGlobal true passes 0 to findMainAccount, so only list entries can answer. False passes 2,
	 * adding the config-built global account and any usable account as fallbacks, then tries
	 * getGlobalAccount once more. Returns "" when nothing is found.
	 */
	public String getMainAccountValue(boolean useGlobal, int type) {
		int as_secondary = 2;
		if (useGlobal) {
			as_secondary = 0;
		}
		Account acc = findMainAccount(as_secondary, false);
		if ((acc == null) && (!useGlobal)) {
			acc = getGlobalAccount();
		}
		if (acc != null) {
			return acc.getIdentity(type);
		}
		return "";
	}

	/**
	 * Static form of getMainAccountValue that returns user@domain from the current core's manager,
	 * and works without a manager when useGlobal is false.
	 */
	public static String getMainAccountUri(boolean useGlobal) {
		PhoneCore appInst = PhoneCore.getCurrentInstance();
		if (appInst == null) {
			return "";
		}
		int as_secondary = 2;
		if (useGlobal) {
			as_secondary = 0;
		}
		Account acc = null;
		if (appInst.accountManager != null) {
			acc = appInst.accountManager.findMainAccount(as_secondary, false);
		}
		if ((acc == null) && (!useGlobal)) {
			acc = getGlobalAccount();
		}
		if (acc != null) {
			return acc.getUserAtDomain();
		}
		return "";
	}

	/**
	 * First entry that is both enabled and flagged main; null when there is none, when the list is
	 * null, or on an exception.
	 */
	public Account getMainAccount() {
		try {
			if (this.accounts == null) {
				return null;
			}
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account a = (Account) it.next();
				if ((a != null) && (a.mainFlag >= 1) && (a.enabled)) {
					return a;
				}
			}
		} catch (Throwable e) {
			this.app.logException(2, "(accounts) GetMainIfExists", e);
		}
		return null;
	}

	/**
	 * Main-account lookup in falling priority. It first takes an enabled main. Then over two runs
	 * (run 0 enabled only, run 1 any) it scans for an originGlobal entry matching the global
	 * config, any entry matching it, any originGlobal entry, and any entry matching the global
	 * default. If secondaryAsTrue > 0 it also tries the config-built account. If secondaryAsTrue >
	 * 1, it then tries a disabled main and finally findAnyAccount. createIfMissing promotes and
	 * enables the choice and, unless temporary, pushes it to the core config.
	 */
	public Account findMainAccount(int secondaryAsTrue, boolean createIfMissing) {
		try {
			Account result = getMainAccount();
			if (result != null) {
				return result;
			}
			for (int run = 0; run < 2; run++) {
				if (this.accounts != null) {
					for (Iterator it = this.accounts.iterator(); it.hasNext();) {
						Account a = (Account) it.next();
						if ((a != null)
								&& ((run != 0) || (a.enabled))
								&& (a.originGlobal)
								&& (a.matchesGlobal(false))) {
							if (createIfMissing) {
								if ((a.mainFlag < 1) || (!a.enabled)) {
									a.mainFlag = 1;
									a.enabled = true;
									if (!this.temporary) {
										setGlobalAccount(a, true);
										return a;
									}
								}
							}
							return a;
						}
					}
					for (Iterator it = this.accounts.iterator(); it.hasNext();) {
						Account a = (Account) it.next();
						if ((a != null)
								&& ((run != 0) || (a.enabled))
								&& (a.matchesGlobal(false))) {
							if (createIfMissing) {
								if ((a.mainFlag < 1) || (!a.enabled)) {
									a.mainFlag = 1;
									a.enabled = true;
									if (!this.temporary) {
										setGlobalAccount(a, true);
										return a;
									}
								}
							}
							return a;
						}
					}
					for (Iterator it = this.accounts.iterator(); it.hasNext();) {
						Account a = (Account) it.next();
						if ((a != null)
								&& ((run != 0) || (a.enabled))
								&& (a.originGlobal)) {
							if (createIfMissing) {
								if ((a.mainFlag < 1) || (!a.enabled)) {
									a.mainFlag = 1;
									a.enabled = true;
									if (!this.temporary) {
										setGlobalAccount(a, true);
										return a;
									}
								}
							}
							return a;
						}
					}
					for (Iterator it = this.accounts.iterator(); it.hasNext();) {
						Account a = (Account) it.next();
						if ((a != null)
								&& ((run != 0) || (a.enabled))
								&& (a.matchesGlobalDefault())) {
							if (createIfMissing) {
								if ((a.mainFlag < 1) || (!a.enabled)) {
									a.mainFlag = 1;
									a.enabled = true;
									if (!this.temporary) {
										setGlobalAccount(a, true);
										return a;
									}
								}
							}
							return a;
						}
					}
				}
				// The config-built account is refused in run 0 when the list holds a disabled
				// match for it, so a deliberately disabled main is not brought back before run 1.
				if (secondaryAsTrue > 0) {
					Account b = getGlobalAccount();
					if (b != null) {
						boolean ok = true;
						if (run == 0) {
							Account same = findMatchingAccount(
									b, true);
							if ((same != null) && (!same.enabled)) {
								ok = false;
							}
						}
						if (ok) {
							b.originGlobal = true;
							// With createIfMissing the config-built account is stored through
							// addAccount when a list exists; without one it is only returned.
							if (createIfMissing) {
								b.mainFlag = 1;
								b.enabled = true;
								if (this.accounts != null) {
									addAccount(b);
									return b;
								}
							}
							return b;
						}
					}
				}
			}
			// Enabled mains were already returned at the top, so this scan can only find a
			// disabled entry still flagged main.
			if (secondaryAsTrue > 1) {
				if (this.accounts != null) {
					for (Iterator it = this.accounts.iterator(); it.hasNext();) {
						Account a = (Account) it.next();
						if ((a != null) && (a.mainFlag >= 1)) {
							if (createIfMissing) {
								if ((a.mainFlag < 1) || (!a.enabled)) {
									a.mainFlag = 1;
									a.enabled = true;
									if (!this.temporary) {
										setGlobalAccount(a, true);
										return a;
									}
								}
							}
							return a;
						}
					}
					Account b = findAnyAccount();
					if (b != null) {
						if (createIfMissing) {
							if ((b.mainFlag < 1) || (!b.enabled)) {
								b.mainFlag = 1;
								b.enabled = true;
								if (!this.temporary) {
									setGlobalAccount(b, true);
									return b;
								}
							}
						}
						return b;
					}
				}
			}
		} catch (Throwable e) {
			this.app.logException(2, "(accounts) GetMain", e);
		}
		return null;
	}

	/**
	 * With no filters and a minimum of -1, this returns the usable enabled entry with the highest
	 * getPriority.
	 */
	public Account findAnyAccount() {
		return findBestAccount(-1, "", "", "");
	}

	/**
	 * Highest-priority usable enabled entry whose priority is at least the given minimum, or null.
	 */
	public Account findAccountWithMinScore(int minScoreAccepted) {
		return findBestAccount(minScoreAccepted, "", "", "");
	}

	/**
	 * With all filters empty it picks the highest getPriority among usable enabled entries at or
	 * above the minimum; ties keep the first. Otherwise each matchesIdentity order 0..2 is tried
	 * in turn, and the first order with a hit wins. A null string or a null list ends in the catch
	 * and returns null.
	 */
	public Account findBestAccount(int minScoreAccepted, String user,
			String uri, String realm) {
		try {
			Account result = null;
			int max_score = -1;
			if ((uri.length() < 1) && (realm.length() < 1) && (user.length() < 1)) {
				for (Iterator it = this.accounts.iterator(); it.hasNext();) {
					Account a = (Account) it.next();
					if ((a != null) && (a.isUsable()) && (a.enabled)) {
						int score = a.getPriority();
						if ((score > max_score)
								&& (score >= minScoreAccepted)) {
							max_score = score;
							result = a;
						}
					}
				}
				return result;
			}
			for (int order = 0; order < 3; order++) {
				for (Iterator it = this.accounts.iterator(); it.hasNext();) {
					Account a = (Account) it.next();
					if ((a != null) && (a.isUsable()) && (a.enabled)) {
						int score = a.getPriority();
						if ((score > max_score)
								&& (score >= minScoreAccepted)
								&& (a.matchesIdentity(
										order, user, uri, realm))) {
							max_score = score;
							result = a;
						}
					}
				}
				if (result != null) {
					return result;
				}
			}
			// The split retry needs a user and at least one of uri or realm. Example: user "alice"
			// with uri "x" first requires one entry to match both, then accepts an entry matching
			// either side.
			if (((uri.length() <= 0) && (realm.length() <= 0))
					|| (user.length() <= 0)) {
				return null;
			}
			// retry matching the user and the uri/realm separately
			for (int order = 0; order < 3; order++) {
				for (Iterator it = this.accounts.iterator(); it.hasNext();) {
					Account a = (Account) it.next();
					if ((a != null) && (a.isUsable()) && (a.enabled)) {
						int score = a.getPriority();
						if ((score > max_score)
								&& (score >= minScoreAccepted)
								&& ((a.matchesIdentity(order,
										user, "", ""))
										|| (a
												.matchesIdentity(
														order, "", uri, realm)))) {
							max_score = score;
							result = a;
						}
					}
				}
				if (result != null) {
					return result;
				}
			}
			return null;
		} catch (Throwable e) {
			this.app.logException(2, "(accounts) GetBestAccount", e);
			return null;
		}
	}

	/**
	 * Demotes every main and recounts secondaryState exactly; enabled demoted accounts are counted
	 * as secondary here.
	 */
	private void clearOldMain() {
		try {
			if (this.accounts == null) {
				return;
			}
			this.secondaryState = 0;
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account account = (Account) it.next();
				if (account != null) {
					if (account.mainFlag >= 1) {
						account.mainFlag = 0;
					}
					if (account.enabled) {
						this.secondaryState = 1;
					}
				}
			}
		} catch (Throwable e) {
			this.app.logError(2, "(accounts) ClearOldMain", e);
		}
	}

	/**
	 * Promotes through addOrMergeAccount with isMain 1 and non-exact matching; true when an entry
	 * was stored or merged, false for null or on failure.
	 */
	public boolean setMainAccount(Account account) {
		try {
			if (account == null) {
				return false;
			}
			if (this.app.logLevel >= 5) {
				this.app.logMessage(5, "EVENT, (accounts) set main account: "
								+ account.describe());
			}
			Account merged = addOrMergeAccount(account, 1, false);
			if (merged == null) {
				return false;
			}
			return true;
		} catch (Throwable e) {
			this.app.logException(2, "(accounts) SwitchMain", e);
		}
		return false;
	}

	/**
	 * Parses the string and promotes it; empty or unparsable input returns false.
	 */
	public boolean setMainAccountFromString(String accountStr) {
		if ((accountStr == null) || (accountStr.length() < 1)) {
			return false;
		}
		Account n_acc = new Account(this.app);
		if (n_acc.loadFromString(accountStr)) {
			return setMainAccount(n_acc);
		}
		return false;
	}

	/**
	 * Builds a new Account from the core's current settings on every call, so changing the result
	 * does not change the core. Names come from sipAccount first and from config keys when empty.
	 * domain is filled from getPassword(), and mainFlag is always 1. Returns null when both user
	 * and authUser are empty, the server is not a valid address, or an exception occurs.
	 */
	public static Account getGlobalAccount() {
		Account result = null;
		PhoneCore appInst = PhoneCore.getCurrentInstance();
		try {
			if (appInst == null) {
				return null;
			}
			result = new Account(appInst);
			if (appInst.sipAccount != null) {
				result.user = appInst.sipAccount.GetFieldUsername();
				result.authUser = appInst.sipAccount.GetFieldAuthusername();
				result.displayName = appInst.sipAccount.GetFieldDisplayname();
			}
			if (result.user.length() < 1) {
				result.user = appInst.getConfigValue("username");
			}
			if (result.authUser.length() < 1) {
				result.authUser = appInst.getConfigValue("sipusername");
			}
			result.domain = appInst.getPassword();
			result.expires = appInst.registerExpires;
			result.server = appInst.getResourceString(9366);
			result.proxy = PhoneCore.defaultProxy;
			result.realm = appInst.realmValue;
			result.transport = appInst.transportType;
			result.mainFlag = 1;
			result.fcm = false;
			if (((result.user.length() <= 0) && (result.authUser.length() <= 0))
					|| (!PhoneCore.isValidServerAddress(result.server))) {
				return null;
			}
		} catch (Throwable e) {
			if (appInst != null) {
				appInst.logException(2, "(accounts) GetGlobalAccount", e);
			}
			result = null;
		}
		return result;
	}

	/**
	 * Sends an "ACCOUNT," command for a main-account change. It does nothing when debugLevel is 0,
	 * or 1 with mainSwitchLevel 0. A null account is resolved from the timer endpoint for target.
	 * For target < 0, a repeat of the last announced identity(2) is suppressed. The command is
	 * sent only at debugLevel 2 or more, or when a secondary account exists.
	 */
	public static void onMainAccountChanged(Account account, int target) {
		PhoneCore appInst = null;
		try {
			if (PhoneCore.debugLevel == 0) {
				return;
			}
			if ((PhoneCore.debugLevel == 1)
					&& (PhoneCore.mainSwitchLevel == 0)) {
				return;
			}
			appInst = PhoneCore.getCurrentInstance();
			if (appInst == null) {
				return;
			}
			if ((account == null) && (appInst.accountManager != null)
					&& (appInst.mainTimer != null)) {
				Endpoint p = appInst.mainTimer.findEndpoint(
						target, false);
				if (p != null) {
					account = appInst.accountManager
							.findAccountForRegistration(p);
				}
			}
			if (account == null) {
				return;
			}
			if (target < 0) {
				String ident = account.getIdentity(2);
				if ((appInst.lastMainAccount != null)
						&& (appInst.lastMainAccount.length() > 0)
						&& (appInst.lastMainAccount.equalsIgnoreCase(ident))) {
					return;
				}
				appInst.lastMainAccount = ident;
			}
			boolean enabled = false;
			if (PhoneCore.debugLevel >= 2) {
				enabled = true;
			} else if ((appInst.accountManager != null)
					&& (appInst.accountManager.accounts != null)
					&& (appInst.accountManager.hasSecondaryAccount())) {
				enabled = true;
			}
			if (!enabled) {
				return;
			}
			String cmd = "ACCOUNT," + PhoneCore.intToString(target) + ",1,"
					+ account.getIdentity(2) + ","
					+ account.getIdentity(3);
			appInst.sendCommand(cmd, 511);
		} catch (Throwable e) {
			if (appInst != null) {
				appInst.logException(2, "(accounts) OnMainAccountChanged", e);
			}
		}
	}

	/**
	 * Writes an account into the core's global configuration and marks it main; the argument's
	 * mainFlag is set to 1 even when the early return below is taken. Returns true without writing
	 * when it already equals the current global account in URI-only mode. Unusable accounts, no
	 * core, and exceptions return false.
	 */
	public static boolean setGlobalAccount(Account account, boolean canUpdateCore) {
		PhoneCore appInst = null;
		boolean result = false;
		try {
			if (account == null) {
				return false;
			}
			if (!account.isUsable()) {
				return false;
			}
			appInst = PhoneCore.getCurrentInstance();
			if (appInst == null) {
				return false;
			}
			account.mainFlag = 1;
			Account gl = getGlobalAccount();
			if ((gl != null) && (gl.isSameAs(account, true))) {
				if ((account.transport >= 0) && (gl.transport < 0)) {
					gl.transport = 0;
				}
				return true;
			}
			if (appInst.logLevel >= 5) {
				appInst.logMessage(5, "EVENT, (accounts) set global account (allow_reg: "
								+ PhoneCore.boolToString(canUpdateCore)
								+ "): " + account.describe());
			}
			boolean save = true;
			boolean bypass = true;
			// Server, username and password (taken from account.domain) are written only when
			// non-empty, so blanks keep the previous values; proxy, sipusername and displayname
			// are always written.
			if (account.server.length() > 0) {
				appInst.setConfig("serveraddress", account.server, save,
						888, bypass);
			}
			appInst.setConfig("proxyaddress", account.proxy, save, 888,
					bypass);
			if (account.getUser().length() > 0) {
				appInst.setConfig("username", account.getUser(), save, 888,
						bypass);
			}
			appInst.setConfig("sipusername", account.authUser, save, 888,
					bypass);
			appInst.setConfig("displayname", account.displayName, save, 888,
					bypass);
			if (account.domain.length() > 0) {
				appInst.setConfig("password", account.domain, save, 888,
						bypass);
			}
			// realm is written whenever either side has one, so an empty realm clears a realm the
			// core already had.
			if ((account.realm.length() > 0) || (appInst.realmValue.length() > 0)) {
				appInst.setConfig("realm", account.realm, save, 888, bypass);
			}
			if (account.expires > 0L) {
				appInst.setConfig("registerinterval",
						PhoneCore.longToString(account.expires), save, 888, bypass);
			}
			if (account.transport >= 0) {
				appInst.setConfig("transport",
						PhoneCore.intToString(account.transport), save, 888, bypass);
			}
			appInst.applyConfig();
			// Registration is started only when allowed and either the core has started
			// (globalStartState 2, with a main timer) or it has not started, registerMode is 1,
			// the core is enabled with a sipAccount, and the previous global account was not
			// valid.
			if ((canUpdateCore)
					&& (((appInst.mainTimer != null) && (appInst.globalStartState == 2)) || ((appInst.globalStartState == 0)
							&& (PhoneCore.registerMode == 1)
							&& (appInst.globalEnabled)
							&& (appInst.sipAccount != null) && (!Account
							.isValidAccount(gl))))) {
				if (appInst.logLevel >= 3) {
					appInst.logMessage(3, "EVENT,(accounts) will register global account (started: "
									+ PhoneCore.intToString(appInst.globalStartState)
									+ ") ("
									+ PhoneCore.selectLabel(appInst.startSource,
											"setglobal",
											"firstglobal") + "): "
									+ account.describe());
				}
				if (appInst.globalStartState != 2) {
					appInst.sipAccount.StartAll(9);
				}
				appInst.registerFlag = true;
				appInst.registerState = 2;
				if (appInst.mainTimer != null) {
					appInst.mainTimer.schedule(5,
							null,
							-1,
							"",
							PhoneCore.selectLabel(appInst.startSource,
									"setglobal", "firstglobal"));
				}
			}
			// Every successful change is announced with target -1, which onMainAccountChanged
			// dedupes against the last announced identity.
			onMainAccountChanged(account, -1);
			result = true;
		} catch (Throwable e) {
			if (appInst != null) {
				appInst.logException(2, "(accounts) SetGlobalAccount", e);
			}
			result = false;
		}
		return result;
	}

	/**
	 * Blanks server, username, sipusername, displayname and realm, but leaves proxy, password,
	 * register interval and transport as they were, then clears sipAccount credentials.
	 */
	public static boolean clearGlobalAccount() {
		PhoneCore appInst = null;
		boolean result = false;
		try {
			appInst = PhoneCore.getCurrentInstance();
			if (appInst == null) {
				return false;
			}
			if (appInst.logLevel >= 5) {
				appInst.logMessage(5, "EVENT, (accounts) clear global account");
			}
			boolean save = true;
			boolean bypass = true;
			appInst.setConfig("serveraddress", "", save, 888, bypass);
			appInst.setConfig("username", "", save, 888, bypass);
			appInst.setConfig("sipusername", "", save, 888, bypass);
			appInst.setConfig("displayname", "", save, 888, bypass);
			appInst.setConfig("realm", "", save, 888, bypass);
			appInst.applyConfig();
			if (appInst.sipAccount != null) {
				appInst.sipAccount.CleanCredentials();
			}
			result = true;
		} catch (Throwable e) {
			if (appInst != null) {
				appInst.logException(2, "(accounts) ClearGlobalAccount", e);
			}
			result = false;
		}
		return result;
	}

	/**
	 * Parses a separator-joined list and adds each item with addAccountFromString. Strings under 3
	 * characters return false, and "null" clears the list and returns true. Returns true only when
	 * at least one item was stored, then saves once.
	 */
	public boolean loadFromString(String accountsStr) {
		boolean result = false;
		try {
			if ((accountsStr == null) || (accountsStr.length() < 3)) {
				return false;
			}
			if (this.app.logLevel >= 7) {
				this.app.logMessage(7, "EVENT,(accounts) load from string (len: "
								+ PhoneCore.intToString(accountsStr.length()) + ")");
			}
			if (accountsStr.equalsIgnoreCase("null")) {
				clearAccounts();
				return true;
			}
			this.loading = true;
			boolean changed = false;
			int errors = 0;
			String split_char = ";";
			// ";" is the separator unless the string has none and ends with '#'. Example: "a#b#"
			// splits on '#', while "a#b" stays one item.
			if ((!accountsStr.contains(split_char))
					&& (accountsStr.charAt(accountsStr.length() - 1) == '#')) {
				split_char = "#";
			}
			// A trailing separator is appended so the last item is terminated like the others.
			String cur_part = accountsStr + split_char;
			Account main_account = null;
			// At most 100 items are read. Errors count consecutive failures and reset on success;
			// an empty piece adds two (here and again when addAccountFromString returns null for
			// it), so three empty pieces in a row reach 6 and stop the loop.
			for (int count = 0; (count < 100) && (cur_part.length() >= 1); count++) {
				String account_str = this.app.splitFirst(cur_part,
						split_char, false);
				cur_part = this.app
						.removeFirst(cur_part, split_char, false);
				if (account_str.length() < 1) {
					errors++;
					if (errors > 5) {
						break;
					}
				}
				// Items beginning with "[DISABLED]" are skipped entirely: neither stored nor
				// counted as errors.
				if (account_str.indexOf("[DISABLED]") == 0) {
					continue;
				}
				Account n_acc = addAccountFromString(account_str);
				if (n_acc == null) {
					errors++;
					if (errors > 5) {
						break;
					}
				} else {
					// Only the first main item in the string stays main; a later one is demoted
					// and the first is re-promoted with setMainAccount.
					if (n_acc.mainFlag > 0) {
						if (main_account == null) {
							main_account = n_acc;
						} else if (main_account != n_acc) {
							n_acc.mainFlag = 0;
							setMainAccount(main_account);
						}
					}
					errors = 0;
					changed = true;
				}
			}
			this.loading = false;
			if (changed) {
				saveAccounts();
			}
			result = changed;
		} catch (Throwable e) {
			this.app.logError(2, "(accounts) LoadFromString", e);
			result = false;
			// loading is reset on failure too, otherwise every later saveAccounts call would
			// return early.
			this.loading = false;
		}
		return result;
	}

	/**
	 * Save format: displayFormat -1 keeps disabled entries (only formats above 1 drop them), with
	 * no prefix or states, joined by ";", matching loadFromString's default separator.
	 */
	public String toSaveString() {
		return toDisplayString(-1, "", false, ";");
	}

	/**
	 * Returns 3 for empty input, a missing list or an unparsable string; otherwise it defers to
	 * getAccountDisplayFormat.
	 */
	public int getDisplayFormat(String configStr) {
		if ((configStr == null) || (configStr.length() < 1) || (this.accounts == null)) {
			return 3;
		}
		Account acc = new Account(this.app);
		if (!acc.loadFromString(configStr)) {
			return 3;
		}
		return getAccountDisplayFormat(acc);
	}

	/**
	 * Chooses the shortest identity format that stays unique. It returns 4 when no other entry
	 * shares the user, else 5 when none shares the domain or server, else 2. Example: with alice@a
	 * and alice@b, alice@a shares its user but not its server, giving 5.
	 */
	public int getAccountDisplayFormat(Account account) {
		int result = 2;
		if ((account == null) || (this.accounts == null)) {
			return result;
		}
		try {
			String acc_user = account.getUser();
			String acc_server = account.getDomainOrServer();
			boolean has_server = false;
			boolean has_user = false;
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account a = (Account) it.next();
				if ((a == null) || (a.isSameEndpointIdentity(account))) {
					continue;
				}
				String auser = a.getUser();
				String aserver = a.getDomainOrServer();
				if ((!has_user) && (auser.equalsIgnoreCase(acc_user))) {
					has_user = true;
					if (has_server) {
						break;
					}
				}
				if ((has_server) || (!aserver.equalsIgnoreCase(acc_server))) {
					continue;
				}
				has_server = true;
				if (has_user) {
					break;
				}
			}
			if ((!has_user) && (acc_user.length() > 0)) {
				result = 4;
			} else if ((!has_server) && (acc_server.length() > 0)) {
				result = 5;
			}
		} catch (Throwable e) {
			this.app.logError(5, "(accounts) GetAccountDisplayFormat", e);
		}
		return result;
	}

	/**
	 * Joins entry identities, moving main entries to the front with mainPrefix. Example: [bob,
	 * alice(main)], prefix "*", separator ";" gives "*alice;bob". Format 3 picks a format per
	 * entry through getAccountDisplayFormat, and realContacts adds " [state]" from
	 * getRegStateString. Returns "" for a null list or on an exception.
	 */
	public String toDisplayString(int displayFormat, String mainPrefix,
			boolean realContacts, String accountsSeparator) {
		String result = "";
		try {
			if (this.accounts == null) {
				return "";
			}
			if (accountsSeparator.length() < 1) {
				accountsSeparator = ";";
			}
			StringBuilder buf = new StringBuilder();
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account account = (Account) it.next();
				if ((account == null) || ((displayFormat > 1) && (!account.enabled))) {  //displayFormat>1 does not show disabled accounts
					continue;
				}
				int acc_displayFormat = displayFormat;
				if (acc_displayFormat == 3) {
					acc_displayFormat = getAccountDisplayFormat(account);
				}
				if (buf.length() > 0) {
					if (account.mainFlag > 0) {
						buf.insert(
								0,
								mainPrefix
										+ account.getIdentity(acc_displayFormat)
										+ (realContacts ? " ["
												+ getRegStateString(account) + "]" : "") + accountsSeparator);
						continue;
					}
					buf.append(accountsSeparator);
					buf.append(account.getIdentity(acc_displayFormat));
					if (realContacts) {
						buf.append(" [");
						buf.append(getRegStateString(account));
						buf.append("]");
					}
					continue;
				}
				if ((account.mainFlag > 0) && (mainPrefix.length() > 0)) {
					buf.append(mainPrefix);
				}
				buf.append(account.getIdentity(acc_displayFormat));
				if (realContacts) {
					buf.append(" [");
					buf.append(getRegStateString(account));
					buf.append("]");
				}
			}
			result = buf.toString();
		} catch (Throwable e) {
			this.app.logError(2, "(accounts) ToString", e);
		}
		return result;
	}

	/**
	 * Returns readable registration status, checked in order: no core, an invalid account,
	 * disabled, engine not running, then endpoint presence and password (account.domain). When an
	 * endpoint exists, its regState is mapped to text. The endpoint's errorTitle is appended in
	 * parentheses for states 0, 2 and 3 when non-empty. Exceptions give "Error".
	 */
	public String getRegStateString(Account account) {
		String ss = "";
		try {
			if (this.app == null) {
				ss = "Not started";
			} else if (!Account.isValidAccount(account)) {
				ss = "Invalid";
			} else if (!account.enabled) {
				ss = "Disabled";
			} else if ((this.app.mainTimer == null) || (this.app.mainTimer.engineState == null)) {
				if (!containsAccount(account)) {
					ss = "Missing";
				} else {
					ss = "Not started";
				}
			} else {
				Endpoint reg_ep = account.getRegisterEndpoint();
				if (reg_ep == null) {
					if (!containsAccount(account)) {
						ss = "No account";
					} else if (account.domain.length() < 1) {
						ss = "Missing password";
					} else {
						ss = "Not started";
					}
				} else {
					ss = "";
					switch (reg_ep.regState) {
					case -1:
						ss = "Not initialized";
						break;
					case 0:
						ss = "Connecting...";
						break;
					case 1:
						ss = "Connected";
						break;
					case 2:
						ss = "Failed";
						break;
					case 3:
						ss = "Unregistered";
						break;
					default:
						ss = "Unknown";
					}
					if ((reg_ep.regState != 1) && (
							reg_ep.regState >= 0) && (
							reg_ep.regState <= 3) && (
							reg_ep.errorTitle.length() > 0)) {
						ss = ss + " (" + reg_ep.errorTitle + ")";
					}
				}
			}
		} catch (Throwable e) {
			this.app.logError(2, "(accounts) GetAccountRegStateString", e);
			ss = "Error";
		}
		return ss;
	}

	/**
	 * user@domain of each enabled entry, comma-joined; "" for a null list.
	 */
	public String toUriList() {
		String result = "";
		try {
			if (this.accounts == null) {
				return "";
			}
			StringBuilder buf = new StringBuilder();
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account a = (Account) it.next();
				if ((a != null) && (a.enabled)) {
					if (buf.length() > 0) {
						buf.append(',');
					}
					buf.append(a.getUserAtDomain());
				}
			}
			result = buf.toString();
		} catch (Throwable e) {
			this.app.logError(2, "(accounts) ToURIS", e);
		}
		return result;
	}

	/**
	 * True when some entry is both enabled and flagged main, the same test getMainAccount uses.
	 */
	public boolean hasMainAccount() {
		if (this.accounts == null) {
			return false;
		}
		if (this.accounts.size() < 1) {
			return false;
		}
		try {
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account a = (Account) it.next();
				if ((a != null) && (a.mainFlag >= 1) && (a.enabled)) {
					return true;
				}
			}
		} catch (Throwable e) {
			this.app.logError(2, "(accounts) HasMain", e);
			return false;
		}
		return false;
	}

	/**
	 * Answers from secondaryState when it is 0 or 1. Otherwise it rescans for an enabled non-main,
	 * non-fcm entry and caches the result, so a list that is missing or empty reports false.
	 */
	public boolean hasSecondaryAccount() {
		if (this.accounts == null) {
			return false;
		}
		if (this.secondaryState == 0) {
			return false;
		}
		if (this.secondaryState == 1) {
			return true;
		}
		if (this.accounts.size() < 1) {
			this.secondaryState = 0;
			return false;
		}
		try {
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account a = (Account) it.next();
				if ((a != null) && (a.mainFlag < 1) && (!a.fcm) && (a.enabled)) {
					this.secondaryState = 1;
					return true;
				}
			}
			this.secondaryState = 0;
		} catch (Throwable e) {
			this.app.logError(2, "(accounts) HasSecondary", e);
			return false;
		}
		return false;
	}

	/**
	 * Counts every stored entry, including disabled and unusable ones.
	 */
	public int getAccountCount() {
		if (this.accounts == null) {
			return 0;
		}
		return this.accounts.size();
	}

	/**
	 * Counts only entries that are enabled, usable and not fcm.
	 */
	public int getValidAccountCount() {
		int result = 0;
		try {
			if (this.accounts == null) {
				return 0;
			}
			if (this.accounts.size() < 1) {
				return 0;
			}
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account a = (Account) it.next();
				if ((a != null) && (!a.fcm) && (a.enabled)
						&& (a.isUsable())) {
					result++;
				}
			}
		} catch (Throwable e) {
			this.app.logError(2, "(accounts) ValidCount", e);
		}
		return result;
	}

	/**
	 * Trusts a secondaryState of 0 without scanning; otherwise counts enabled non-main entries,
	 * fcm ones included.
	 */
	public int getSecondaryCount() {
		int result = 0;
		try {
			if ((this.accounts == null) || (this.secondaryState == 0)) {
				return 0;
			}
			if (this.accounts.size() < 1) {
				return 0;
			}
			for (Iterator it = this.accounts.iterator(); it.hasNext();) {
				Account a = (Account) it.next();
				if ((a != null) && (a.mainFlag < 1) && (a.enabled)) {
					result++;
				}
			}
		} catch (Throwable e) {
			this.app.logError(2, "(accounts) SecondaryCount", e);
		}
		return result;
	}

	/**
	 * Stores toSaveString() in both app.extraAccounts and the config, the two places the
	 * constructor and applyAccountsString read from; skipped while loading and for temporary
	 * managers.
	 */
	public void saveAccounts() {
		if ((this.loading) || (this.temporary)) {
			return;
		}
		try {
			String vals = toSaveString();
			this.app.extraAccounts = vals;
			this.app.saveConfig("extraregisteraccounts", vals);
		} catch (Throwable e) {
			this.app.logError(2, "(accounts) Save", e);
		}
	}

	/**
	 * True when the list has exactly one entry and it equals the config-built global account: by
	 * isExactMatch when exactMatch is true, by isSameTarget otherwise.
	 */
	public boolean isOnlyGlobalAccount(boolean exactMatch) {
		if (this.accounts == null) {
			return false;
		}
		if (this.accounts.size() != 1) {
			return false;
		}
		Account global = getGlobalAccount();
		if (global == null) {
			return false;
		}
		Account one = (Account) this.accounts.get(0);
		if ((exactMatch) && (one.isExactMatch(global))) {
			return true;
		}
		if ((!exactMatch) && (one.isSameTarget(global))) {
			return true;
		}
		return false;
	}

	/**
	 * With a manager list, an unparsable string is allowed only while the list is empty, and a
	 * parsed one goes to isAllowedByAccounts. Without a list, any string of at least 3 characters
	 * is allowed.
	 */
	public static boolean isAccountAllowed(String accountStr) {
		PhoneCore appInst = PhoneCore.getCurrentInstance();
		if ((appInst != null) && (appInst.accountManager != null)
				&& (appInst.accountManager.accounts != null)) {
			Account n_acc = new Account(appInst);
			if (!n_acc.loadFromString(accountStr)) {
				if (appInst.accountManager.accounts.size() > 0) {
					return false;
				}
				return true;
			}
			return isAllowedByAccounts(n_acc);
		}
		if ((accountStr != null) && (accountStr.length() >= 3)) {
			return true;
		}
		return false;
	}

	/**
	 * Refuses a context when some enabled entry lies outside its domain. A null context is allowed
	 * only for an empty list, or is refused when there is no manager list.
	 */
	public static boolean isAllowedByAccounts(Account context) {
		PhoneCore appInst = PhoneCore.getCurrentInstance();
		if ((appInst != null) && (appInst.accountManager != null)
				&& (appInst.accountManager.accounts != null)) {
			if (context == null) {
				if (appInst.accountManager.accounts.size() > 0) {
					return false;
				}
				return true;
			}
			if (appInst.accountManager.hasOtherAccount(context)) {
				return false;
			}
			return true;
		}
		if (context == null) {
			return false;
		}
		return true;
	}

	/**
	 * Parses the string and applies isAccountActive; no core or an unparsable string gives false.
	 */
	public static boolean isUriActive(String uriStr) {
		PhoneCore appInst = PhoneCore.getCurrentInstance();
		if (appInst == null) {
			return false;
		}
		Account acc = new Account(appInst);
		if (!acc.loadFromString(uriStr)) {
			return false;
		}
		return isAccountActive(acc);
	}

	/**
	 * A stored match is active only when it is main. An unstored account is inactive when the
	 * manager already has an enabled main; otherwise it is active when its own mainFlag is 1 or
	 * more or it matches the global default.
	 */
	public static boolean isAccountActive(Account account) {
		if (account == null) {
			return false;
		}
		PhoneCore appInst = PhoneCore.getCurrentInstance();
		if ((appInst != null) && (appInst.accountManager != null)
				&& (appInst.accountManager.accounts != null)) {
			Account my_acc = appInst.accountManager
					.findMatchingAccount(account, true);
			if (my_acc != null) {
				if (my_acc.mainFlag >= 1) {
					return true;
				}
				return false;
			}
			if (appInst.accountManager.getMainAccount() != null) {
				return false;
			}
			if ((account.mainFlag < 1)
					&& (!account.matchesGlobalDefault())) {
				return false;
			}
			return true;
		}
		if ((account.mainFlag < 1)
				&& (!account.matchesGlobalDefault())) {
			return false;
		}
		return true;
	}

	/**
	 * Switches the main account to a better entry for the given server. Level 0 does nothing, and
	 * an empty server needs level 2 or more. A secondary account must exist. The switch happens
	 * only when a usable enabled entry of priority 50 or more, in a different domain from the
	 * current global account, is found.
	 */
	public static void autoSwitchMainAccount(String server) {
		PhoneCore appInst = null;
		try {
			if (PhoneCore.mainSwitchLevel < 1) {
				return;
			}
			if (server == null) {
				server = "";
			}
			if ((server.length() < 1) && (PhoneCore.mainSwitchLevel < 2)) {
				return;
			}
			appInst = PhoneCore.getCurrentInstance();
			if ((appInst == null) || (appInst.accountManager == null) || (
					appInst.accountManager.accounts == null)) {
				return;
			}
			if (!appInst.accountManager.hasSecondaryAccount()) {
				return;
			}
			String check_resolve = "";
			boolean server_is_uri = true;
			// A server containing '@' is resolved with resolveHost; otherwise the "d_"+server
			// config value is used, and a leading '#' there marks it as not a URI and is stripped.
			if (server.length() > 0) {
				String result = "";
				if (server.contains("@")) {
					result = appInst.resolveHost(server);
				} else {
					result = appInst.getConfigOrDefault("d_" + server, "");
					if ((result.length() > 0) && (result.charAt(0) == '#')) {
						server_is_uri = false;
						result = result.substring(1);
					}
				}
				check_resolve = result.toLowerCase();
			}
			// Base delay 6000: halved to 3000 when a target was resolved, doubled to 12000 for an
			// unresolved server when fastSwitch or slowSwitch is set, and doubled to 12000 for an
			// empty server.
			long verify_delay = 6000L;
			if (check_resolve.length() > 0) {
				verify_delay /= 2L;
			} else if ((server.length() > 0) && ((PhoneCore.fastSwitch)
					|| (PhoneCore.slowSwitch))) {
				verify_delay *= 2L;
			}
			if (server.length() < 1) {
				verify_delay *= 2L;
			}
			// Below level 3, a check within the delay since lastVerifyTime is skipped; a negative
			// difference (clock moved back) does not block the check.
			if ((PhoneCore.mainSwitchLevel < 3) && (appInst.lastVerifyTime != 0L) && (PhoneCore.nowMillis() - appInst.lastVerifyTime < verify_delay) && (PhoneCore.nowMillis() - appInst.lastVerifyTime >= 0L)) {
				return;
			}
			Account inc_acc = getGlobalAccount();
			if (inc_acc == null) {
				return;
			}
			int s1 = inc_acc.getPriority();
			// A high score is capped at 35 when the resolved URI target matches the global domain
			// neither directly nor after stripPrefix, so the global account cannot block the
			// switch.
			if (s1 >= 35) {
				if ((check_resolve.length() > 0) && (server_is_uri) && (
						!appInst.normalizeNumber(check_resolve).equalsIgnoreCase(appInst.normalizeNumber(inc_acc.getDomainOrServer()))) && (
						!appInst.stripPrefix(appInst.normalizeNumber(check_resolve)).equalsIgnoreCase(appInst.stripPrefix(appInst.normalizeNumber(inc_acc.getDomainOrServer()))))) {
					s1 = 35;
				}
			}
			if (s1 >= 40) {
				return;
			}
			if ((s1 >= 10) && (s1 < 20) && (server.length() < 1) && (inc_acc
					.getRegisterEndpoint() == null) && (inc_acc.getUser().length() > 0)) {
				// A mid-range global account (10..19) with a user but no register endpoint is kept
				// when no server was given.
				return;
			}
			// s1 is below 40 here, so s1 + 2 is at most 41 and the floor makes the minimum
			// priority always 50.
			s1 += 2;
			if (s1 < 50) {
				s1 = 50;
			}
			Account acc_to_use = appInst.accountManager.findBestAccount(s1,
					"", check_resolve, "");
			if ((acc_to_use != null) && (acc_to_use != inc_acc) && (
					!acc_to_use.sameDomain(inc_acc))) {
				if (appInst.logLevel >= 5) {
					appInst.logMessage(5,
							"EVENT, (accounts) auto switch main account for "
									+ server + " / " + check_resolve
									+ " from old: " + inc_acc.describe());
				}
				// After a successful switch the core records the switch time (and the first switch
				// time once), sets registerPending and switchedFlag, and moves mainMode 1 to 3.
				if (appInst.accountManager.setMainAccount(acc_to_use)) {
					appInst.mainSwitchState = 1;
					appInst.lastSwitchedAt = 0L;
					if (appInst.mainMode == 1) {
						appInst.mainMode = 3;
					}
					appInst.switchedFlag = true;
					appInst.registerPending = true;
					appInst.switchTime = PhoneCore.nowMillis();
					if (appInst.firstSwitchTime == 0L) {
						appInst.firstSwitchTime = appInst.switchTime;
					}
					if (appInst.mainPending) {
						appInst.mainPending = false;
					}
					if (server.length() > 0) {
						appInst.logMessage(1,
								"EVENT, main account changed to: "
										+ acc_to_use.getUserAtDomain());
					} else {
						appInst.logMessage(1, "EVENT, account switched to: "
								+ acc_to_use.getUserAtDomain());
					}
				}
			}
		} catch (Throwable e) {
			if (appInst != null) {
				appInst.logError(5, "(accounts) VerifyMainAccount", e);
			}
		}
	}

	private void scanAccounts() {
		if (this.accounts == null) {
			return;
		}
		for (Iterator it = this.accounts.iterator(); it.hasNext();) {
			Account acc = (Account) it.next();
			if ((acc == null) || (!acc.fcm)) {
			}
		}
	}

    /**
     * Same result as getAccountDisplayFormat.
     */
    public int getIdentityMode(Account a) { return getAccountDisplayFormat(a); }
    /**
     * True for entries seeded from the core config or marked while being used as the global
     * fallback in findMainAccount.
     */
    public boolean isGlobalAccount(Account a) { return a != null && a.originGlobal; }
    /**
     * Applies the list like applyAccountsString but discards its boolean result.
     */
    public static void registerExtraAccounts(String list) { applyAccountsString(list); }
}
