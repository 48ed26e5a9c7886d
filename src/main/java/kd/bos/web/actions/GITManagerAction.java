/*
 * Serves a developer portal's version-control screens. getConflictFiles returns two texts side by
 * side for a diff view, and updateToLocale writes a chosen resolution back through the
 * BizScriptService dispatch service. Both answer with a JSON map written by setReturnData.
 * Permission comes from VersionManageUtil.checkPermission, and any repository folder named by the
 * request must lie inside the git root before a file is read. The static pull and cloneRepository
 * keep a local JGit working copy, cloning into an emptied folder when no .git folder exists.
 */
package kd.bos.web.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.servicehelper.util.VersionManageUtil;
import kd.bos.web.DispatchServiceHelper;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GITManagerAction {
	
	/**
	 * Type value that routes file reads and updates to the script service methods instead of the
	 * page ones; getConflictFiles matches it exactly, while updateToLocale ignores case.
	 */
	private final static String SCRIPT = "script";
	
	private final static String BIZ_SCRIPT_SERVICE = "BizScriptService";
	
	private final static String SUCCESS = "success";
	
	/**
	 * Type value for a metadata merge, where both texts arrive inside the request instead of being
	 * read from repositories.
	 */
	private final static String METADATA_MERGE = "merge";
	
	/**
	 * Type value for the log view, which postpones the permission check until its paths are built.
	 */
	private final static String LOG = "log";

	private final static String GIT_ROOT = "devportal.gitroot";
	
	static Log logger = LogFactory.getLog(GITManagerAction.class);


	/**
	 * get the conflict files.
	 *
	 * @throws Exception
	 *             the exception
	 */
	public void getConflictFiles(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
		// Capacity 2 fits the permission answer; the same map is later cleared and reused for the
		// file-type check and the failure replies.
		Map<String, Object> map = new HashMap<>(2);

		String type = request.getParameter("type");

		// Every type except log must pass the permission check before any parameter is read; a
		// refused check leaves its answer in map, which is sent as it is.
		if (!LOG.equals(type) && !verifyInterface(map)) {
			setReturnData(response, map);
			return;
		}
		String gitRepository = request.getParameter("gitrepository");

		String filePath = request.getParameter("filepath");

		String localMeta = request.getParameter("personalgitrepository");

		// Remote copies are read from a sibling folder with the suffix temp, so repository u1 is
		// compared against u1temp.
		String remoteMeta = localMeta + "temp";

		//log信息参数
		String projectUrl = request.getParameter("projecturl");
		String uuid = request.getParameter("uuid");

		String[] spl =  filePath.split("/");

		boolean isNewGit = DevportalCommonUtil.isEnableNewGit();

		// Without the new git mode the name is the last path segment, so a/b/Form.dym gives
		// Form.dym.
		String fileName = spl[spl.length - 1];

		if(isNewGit){
			// In new git mode the path carries commit ids after $$ separators, and the whole part
			// before the first $$, folders included, is the name checked below.
			String[] split = filePath.split("\\$\\$");
			fileName = split[0];
		}

		// Drops whatever the permission check left, so checkFileType starts from an empty map.
		map.clear();

		// An unsupported file type ends the request with whatever checkFileType wrote into map.
		if (!VersionManageUtil.checkFileType(fileName, map)) {
			setReturnData(response, map);
			return ;
		}
		
		if (METADATA_MERGE.equals(type)) {  //元数据合并弹出差异
			// In a merge the personal repository and repository parameters carry encoded,
			// compressed XML instead of paths; the first becomes the base side and the second the
			// merged side.
			String baseXml = Encrypters.decode(localMeta);
			baseXml = VersionManageUtil.unCompress(baseXml);
			String mergeXml = Encrypters.decode(gitRepository);
			mergeXml = VersionManageUtil.unCompress(mergeXml);
			Map<String, Object> res = handleMetaMerge(baseXml, mergeXml, fileName);
			
			// Besides the two texts, the diff reply carries a hide list naming whitespace and
			// rightarrow.
			List<String> hide = new ArrayList<>();
			hide.add("whitespace");
			hide.add("rightarrow");
			res.put("hide", hide);
			setReturnData(response, res);
			return;

		}else if (isNewGit){
		    // 元数据git 提交差异
			String baseXml = Encrypters.decode(projectUrl);
			// Here the project URL parameter holds the older encoded XML and the repository
			// parameter holds the newer one.
			baseXml = VersionManageUtil.unCompress(baseXml);
			String mergeXml = Encrypters.decode(gitRepository);
			mergeXml = VersionManageUtil.unCompress(mergeXml);
			//split
			String[] split = filePath.split("\\$\\$");
			String[] split1 = split[0].split("/");
			String name =  split1[split1.length - 1];
			String  lastCommitId = "";
			String  currentCommitId = "";
			// Commit ids are chosen by the shape of the path, because String.split drops trailing
			// empty strings: x$$c1$$c2 gives both ids, x$$$$c2 splits to [x, , c2] and gives only
			// the current id, x$$c1$$ splits to [x, c1] and gives only the last id, and x$$$$$$
			// gives neither.
			if (filePath.contains("$$$$")) {
				// 没有上一次commitId, 只解析当前commitId
				if( !filePath.endsWith("$$") ){
					currentCommitId = split[2];
				}
			} else if (filePath.endsWith("$$")) {
				// 只有上一次commitId
				lastCommitId = split[1];
			}else {
				// 以上都不是,说明两个commitId 都有,进行解析
				lastCommitId = split[1];
				currentCommitId = split[2];
			}
			Map<String, Object> res = handleGitDiff(baseXml, mergeXml, name, lastCommitId, currentCommitId);
			List<String> hide = new ArrayList<>();
			hide.add("whitespace");
			hide.add("rightarrow");
			res.put("hide", hide);
			setReturnData(response, res);
			return;
		}

		// Both paths join the folder and the requested relative path with the platform separator.
		String remoteFilePath = remoteMeta + File.separator + filePath;

		String localFilePath = localMeta + File.separator + filePath;

		// checkFilePath turns every ../ into #, and isInBaseDir below then checks the normalized
		// result.
		String checkedRemoteFilePath = checkFilePath(remoteFilePath);
		String checkedLocalFilePath = checkFilePath(localFilePath);

		// the log view reads no file, so only here does it need the permission
		if (LOG.equals(type) && !verifyInterface(map)) {
			setReturnData(response, map);
			return;
		}
		// Reading needs the personal repository under the git root and each file strictly inside
		// its own folder; if any check fails, the reply is success false with no content.
		if (!isInGitRoot(localMeta) || !isInBaseDir(remoteMeta, checkedRemoteFilePath) || !isInBaseDir(localMeta, checkedLocalFilePath)) {
			map.put(SUCCESS, false);
			setReturnData(response, map);
			return;
		}

		Map<String, Object> result = new HashMap<>();
		// The svn keys hold the remote copy and the locale keys hold the local one; script files
		// are read through getScriptFileByPath, all other types through getPageFile.
		if (SCRIPT.equals(type)) {
			result.put("svncontent", getScriptFile(checkedRemoteFilePath));
		} else {
			result.put("svncontent", getPageFile(checkedRemoteFilePath));
		}
		result.put("svnname", "Remote File " + fileName);
		if (SCRIPT.equals(type)) {
			result.put("localecontent", getScriptFile(checkedLocalFilePath));
		} else {
			result.put("localecontent", getPageFile(checkedLocalFilePath));
		}
		result.put("localename", "Local File " + fileName);


	   setReturnData(response, result);
	}


	/**
	 * Puts the base metadata on the svn side and the merged metadata on the locale side, each
	 * labelled with a localized caption formatted with the file name.
	 */
	private Map<String, Object> handleMetaMerge(String lastXml, String xml, String name) {
		Map<String, Object> result = new HashMap<>();
		result.put("svncontent", lastXml);
		result.put("svnname", String.format(ResManager.loadKDString("基准元数据%s", "GITManagerAction_0", "bos-webactions"), name));
		result.put("localecontent", xml);
		result.put("localename", String.format(ResManager.loadKDString("合并元数据%s", "GITManagerAction_1", "bos-webactions"), name));
		return result;
	}

	/**
	 * Each label is the commit id, a space and the name, so c1 and Form.dym give c1 Form.dym, and
	 * an empty id leaves a leading blank.
	 */
	private Map<String, Object> handleGitDiff(String lastXml, String xml, String name, String lastCommit, String currentCommit) {
		Map<String, Object> result = new HashMap<>();
		result.put("svncontent", lastXml);
		result.put("svnname",  lastCommit +" "+ name);
		result.put("localecontent", xml);
		result.put("localename", currentCommit +" "+ name);
		return result;
	}

	private String getScriptFile(String localFilePath) {
		return (String) DispatchServiceHelper.invokeBOSService(
				BIZ_SCRIPT_SERVICE, "getScriptFileByPath",  
				localFilePath);
	}

	private String getPageFile(String filePath) {
		return (String) DispatchServiceHelper.invokeBOSService(
				BIZ_SCRIPT_SERVICE, "getPageFile",  
				filePath);
	}
	
	/**
	 * update the conflict file to local repository.
	 *
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @throws IOException
	 *             the exception
	 */
	public void updateToLocale(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
		Map<String, Object> map = new HashMap<>(2);

		// Unlike in getConflictFiles, every update type must pass the permission check first.
		if (!verifyInterface(map)) {
			setReturnData(response, map);
			return;
		}
		String id = request.getParameter("id");
		String bizAppId = request.getParameter("bizappid");

		String content = request.getParameter("content");

		String type = request.getParameter("type");

		String personalGitRepository = request
				.getParameter("personalgitrepository");

		// The root check runs only when the repository parameter is given; a null value skips it.
		if (personalGitRepository != null && !isInGitRoot(personalGitRepository)) {
			map.put(SUCCESS, false);
			setReturnData(response, map);
			return;
		}

		boolean isNewGit = DevportalCommonUtil.isEnableNewGit();

		// New git mode passes the bizappid value, as the file name, and the content to
		// saveFileToLocal, then returns.
		if(isNewGit){
			updateFileToLocal(bizAppId, content, personalGitRepository, response);
			return;
		}
		
		String appNumber = (String) DispatchServiceHelper.invokeBOSService(
				"BizAppService", "getAppNumberByAppId", 
				bizAppId);

		
		// Old mode writes under repository/metadata/app number, where BizAppService supplies the
		// number for the app id.
		String metaDataGitRepository = personalGitRepository + File.separator
				+ "metadata" + File.separator + appNumber;

		Map<String, Object> result = new HashMap<>();
		// The script and page branches first store the content and then write the record's file
		// into the metadata folder, reporting only the store call's flag. The app branch stores
		// content without writing a file, and any other type answers an empty map.
		if (SCRIPT.equalsIgnoreCase(type)) {

			boolean flag = (Boolean) DispatchServiceHelper.invokeBOSService(
					BIZ_SCRIPT_SERVICE, "gitUpdateScript", 
					id, content);
			DispatchServiceHelper.invokeBOSService(
					BIZ_SCRIPT_SERVICE, "gitSaveScriptFile",  
					new Object[] {id,metaDataGitRepository});
			
			result.put(SUCCESS, flag);
		} else if ("page".equalsIgnoreCase(type)) {
			
			boolean flag = (Boolean) DispatchServiceHelper.invokeBOSService(
					BIZ_SCRIPT_SERVICE, "updatePageContent", 
					id, content);
			DispatchServiceHelper.invokeBOSService(
					BIZ_SCRIPT_SERVICE, "gitSaveFormFile", 
					new Object[] {id,metaDataGitRepository});
			result.put(SUCCESS, flag);

		} else if ("app".equalsIgnoreCase(type)) {
			
			boolean flag = (Boolean) DispatchServiceHelper.invokeBOSService(
					BIZ_SCRIPT_SERVICE, "updateAppContent", 
					id, content);
			result.put(SUCCESS, flag);
		}

		setReturnData(response, result);
	}

	/**
	 * Every reply of this class is serialized to JSON here and written through ActionUtil.
	 */
	private void setReturnData(HttpServletResponse response, Map<String, Object> result) throws IOException {
		String resultToString = SerializationUtils.toJsonString(result);
		ActionUtil.writeResponseJson(response, resultToString);
	}
	//覆盖本地
	private void updateFileToLocal(String fileName, String content,
                                   String metaGitRepository, HttpServletResponse response) throws IOException {

		Map<String, Object> result = new HashMap<>();

		// The reply is a single success entry holding the service's flag.
		boolean flag = (Boolean) DispatchServiceHelper.invokeBOSService(
				BIZ_SCRIPT_SERVICE, "saveFileToLocal",  
				fileName, content, metaGitRepository);

		result.put(SUCCESS, flag);

		setReturnData(response, result);
	}

	
	
	/**
	 * pull the project from the server.
	 */
	public static void pull(String gitUrl, String tempGitRepository,
			String userName, String passWord) {
		// Opens the working copy and pulls with the given credentials; any failure is only logged,
		// so the caller receives no result.
		File file = new File(tempGitRepository);

		String projectURL = tempGitRepository + File.separator + ".git";
		File gitFile = new File(projectURL);
		// if there is no origin repository, clone it from remote server.
		if (!file.exists() || !gitFile.exists()) {
			// The outcome of the clone shows up at Git.open below: if no .git folder results, the
			// open throws and the catch logs it.
			cloneRepository(gitUrl, tempGitRepository, userName, passWord);
		}
		Git git = null;
		try {
			// Git.open is given the .git folder itself, and the handle is closed in finally
			// whether or not the pull succeeds.
			git = Git.open(gitFile);

			PullCommand pull = git.pull();
			pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(
					userName, passWord));
			pull.call();

		} catch (Exception e) {
			logger.error("拉取git出错：" + e.getMessage());

		} finally {
			if (git != null) {
				git.close();
			}
		}
	}

	
	/**
	 * clone the whole git repository to local computer
	 * @param gitUrl
	 * @param repository
	 * @return
	 */
	public static String cloneRepository(String gitUrl, String repository,
			String userName, String passWord) {
		try {
			
			// The target folder is removed first so the clone starts in a fresh directory;
			// deleteKd only logs entries it cannot delete.
			deleteKd(new File(repository));
			
			// clone repository from remote server.
			CloneCommand cloneCommand = Git.cloneRepository();
			cloneCommand.setURI(gitUrl);
			cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(
					userName, passWord));
			// Clones every branch and closes the returned Git at once, leaving only the files on
			// disk.
			cloneCommand.setDirectory(new File(repository)).setCloneAllBranches(true).call().close();
			return SUCCESS;
		} catch (Exception e) {
			// Failures become return values: a message containing Auth fail or not authorized
			// gives noPermission, and any other gives the raw message.
			if(e.getMessage().contains("Auth fail") ||
					e.getMessage().contains("not authorized")){
				return "noPermission";
			}
			return e.getMessage();
		}

	}
	
	/**
	 * The one warning text logged for each file or folder that deleteKd cannot remove.
	 */
	private static String delErrMsg = "delete file fail";

	/** 
	 * 删除KD 目录及文件
	 * @param file
	 */
	private static void deleteKd(File file) {
		// Works depth first: files are deleted at once, subfolders recurse, and the folder itself
		// goes last once it is empty. A path that does not exist is not a directory, so its failed
		// delete only logs a warning.
		if (file.isDirectory() == false) {
			if (file.delete() == false) {
				logger.warn(delErrMsg);
			}
		} else if (file.isDirectory()) {
			File[] fileList = file.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				File delfile = fileList[i];
				if (delfile.isDirectory() == false) {
					if (delfile.delete() == false) {
						logger.warn(delErrMsg);
					}
				} else if (delfile.isDirectory()) {
					deleteKd(fileList[i]);
				}
			}
			if (file.delete() == false) {
				logger.warn(delErrMsg);
			}
		}
	}

	/**
	 * Replaces each ../ with #, so a/../b becomes a/#b, which normalization then treats as a plain
	 * folder name.
	 */
	private String checkFilePath(String path) {
		return path.replace("../", "#");
	}

	// personal repositories are kept in the folder that system property devportal.gitroot names, by default the working folder
	private static boolean isInGitRoot(String repository) {
		return isInBaseDir(System.getProperty(GIT_ROOT, System.getProperty("user.dir")), repository);
	}

	/**
	 * True only for a path strictly below the base once both are absolute and normalized.
	 * Path.startsWith compares whole name elements, so with base /git/u1 the path /git/u1/a.txt
	 * passes, while /git/u1 itself and /git/u10/a.txt do not.
	 */
	private static boolean isInBaseDir(String baseDir, String path) {
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}
	
	/**
	 * checkPermission reports through result: a missing success entry means allowed, and any
	 * entry, true or false, counts as a refusal that stays in the map for the reply.
	 */
	private boolean verifyInterface(Map<String, Object> result) {
		VersionManageUtil.checkPermission(result, true);
		return result.get(SUCCESS) == null;
	}
    
}
