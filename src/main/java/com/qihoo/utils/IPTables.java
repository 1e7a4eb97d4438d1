/*
 * Builds iptables commands as text and runs them through a caller-supplied RootExecutor, which
 * executes a script with root rights and returns its output. newInstance is the only constructor
 * path, and it rejects a null executor, so the methods call mRootExecutor without checking it.
 * Chain names, user ids, policies and rule strings are placed into the command text unchanged.
 * Most methods log the returned output under TAG. chainMatchingUser and unChainMatchingUser
 * discard it.
 */
package com.qihoo.utils;

/**
 * IPTables操作封装
 * 
 */
public class IPTables {
	public final static String TAG = "IPTables";
	public RootExecutor mRootExecutor;
	
	/**
	 * runScriptAsRoot must return the command output as text. isChainExist reads that text and
	 * needs it to be non-null.
	 */
	public interface RootExecutor{
		public boolean hasRootAccess();
		public String runScriptAsRoot(String script);
	}

	private IPTables(RootExecutor rootExecutor) {
		mRootExecutor = rootExecutor;
	}

	public static IPTables newInstance(RootExecutor rootExecutor) {
		// Returns null instead of an instance when no executor is given.
		if (rootExecutor == null)
			return null;
		else
			return new IPTables(rootExecutor);
	}

	/**
	 * 创建chain
	 * 
	 * @param chainName
	 */
	public void newChain(String chainName) {
		String result = null;
		// For example, chain "mychain" gives "iptables -N mychain".
		String command = String.format("iptables -N %s", new Object[] { chainName });
		result = mRootExecutor.runScriptAsRoot(command);
		LogUtils.d(TAG, String.format("newChain:%s",result));
	}

	/**
	 * 判断某Chain是否存在
	 * 
	 * @param chainName
	 * @return
	 */
	public boolean isChainExist(String chainName) {
		String result = null;
		String command;
		command = String.format("iptables -L %s",
				new Object[] { chainName });
		result = mRootExecutor.runScriptAsRoot(command);
		LogUtils.d(TAG, String.format("isChainExist:%s",result));
		// Existence is judged only from the output text. Any result without "No chain" counts as
		// existing, and a null result throws NullPointerException.
		return !result.contains("No chain");
	}
	
	/**
	 * 清空Chain所有规则
	 * 
	 * @param chainName
	 */
	public void purgeChainRule(String chainName) {
		String result = null;
		String command;
		command = String.format("iptables -F %s",
				new Object[] { chainName });
		result = mRootExecutor.runScriptAsRoot(command);
		LogUtils.d(TAG, String.format("purgeChainRule:%s",result));
	}
	
	/**
	 * 批量追加规则
	 * 
	 * @param chainName
	 * @param args
	 */
	public void applyRule(String chainName,String ...args){
		String result = null;
		StringBuilder sb = new StringBuilder();
		// With no rules, nothing is run and nothing is logged.
		if(args == null || args.length == 0)
			return;
		for(String s:args)
			sb.append(String.format("iptables -A %s %s;", chainName,s));
		result = mRootExecutor.runScriptAsRoot(sb.toString());
		LogUtils.d(TAG, String.format("applyRule:%s",result));
	}
	
	public void runRaw(String cmd){
		String result = null;
		result = mRootExecutor.runScriptAsRoot(cmd);
		LogUtils.d(TAG, String.format("runRaw:%s",result));
	}

	public void chainMatchingUser(String chainName,String userId,String policy){
		// Appends a rule that matches packets by the uid that owns them and jumps to policy, for
		// example uid 10050 with policy DROP.
		String command = String.format("iptables -A %s -m owner --uid-owner %s -j %s", chainName,userId,policy);
		mRootExecutor.runScriptAsRoot(command);
	}
	
	public void unChainMatchingUser(String chainName,String userId,String policy){
		// -D deletes a rule only when its spec matches exactly, so the arguments must equal those
		// given to chainMatchingUser.
		String command = String.format("iptables -D %s -m owner --uid-owner %s -j %s", chainName,userId,policy);
		mRootExecutor.runScriptAsRoot(command);
	}
	
	public boolean isRootAvailable(){
		// mRootExecutor is public and can be set to null after construction. In that case this
		// reports false.
		return mRootExecutor != null ? mRootExecutor.hasRootAccess() : false;
	}
}
