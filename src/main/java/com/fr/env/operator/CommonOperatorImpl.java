/*
 * Carries out environment-level operations for the designer side, mostly as one-line delegations
 * to workspace, plugin, license and product services. One group handles reusable component files:
 * getSharePath picks the share directory, and the load, install and remove methods read, write or
 * delete files under it. The private isInside check confines removal to the share directory and
 * SVG listing to the "assets" tree. writeSvgFile serializes a DOM through a JAXP Transformer into
 * a workspace resource stream.
 */
package com.fr.env.operator;

import com.fr.base.operator.common.CommonOperator;
import com.fr.dav.CompileHelper;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.json.JSON;
import com.fr.json.JSONArray;
import com.fr.json.JSONFactory;
import com.fr.json.JSONObject;
import com.fr.license.function.VT4FR;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.context.PluginContext;
import com.fr.plugin.dependence.PluginServiceCreator;
import com.fr.plugin.dependence.PluginServiceManager;
import com.fr.plugin.injectable.PluginModule;
import com.fr.plugin.manage.PluginManager;
import com.fr.stable.Filter;
import com.fr.stable.JavaCompileInfo;
import com.fr.stable.ProductConstants;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.SvgProvider;
import com.fr.stable.fun.ModuleShareProcessor;
import com.fr.stable.plugin.ExtraClassManagerProvider;
import com.fr.workspace.WorkContext;
import com.fr.workspace.resource.WorkResourceOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class CommonOperatorImpl implements CommonOperator {

	@Override
	public String pluginServiceAction(String serviceID, String action) {
		// An unknown service ID returns null rather than failing. Any failure in the action is
		// rethrown as an unchecked exception that carries only the message.
		PluginServiceCreator serviceCreator = PluginServiceManager.getService(serviceID);
		if (serviceCreator == null) {
			return null;
		}
		try {
			return serviceCreator.serviceAction(action);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public void pluginServiceStart(String serviceID) {
		PluginServiceCreator serviceCreator = PluginServiceManager.getService(serviceID);
		if (serviceCreator == null) {
			return;
		}
		serviceCreator.startService();
	}

	@Override
	public JavaCompileInfo compile(String content) {
		return CompileHelper.compile(content);
	}

	@Override
	public String getLicenseName() {
		// The license file name is a fixed constant.
		return "FanRuan.lic";
	}

	@Override
	public boolean hasPluginServiceStarted(String serviceID) {
		return PluginServiceManager.isServiceStarted(serviceID);
	}
	
	@Override
	public String[] loadREUFile(){
		String sharePath = getSharePath();
		// The filter tests only that the plain string ends in "reu", on the names that the
		// workspace lists in the share directory.
		String[] files = WorkContext.getWorkResource().list(sharePath, new Filter<String>(){
			@Override
			public boolean accept(String obj) {
				return obj.endsWith("reu");
			}
		});
		// 返回共享目录下的完整路径
		for (int i = 0; i < files.length; i++) {
			// The listed names are relative to the share directory, so each one is joined to it to
			// give a path the workspace resource layer can open.
			files[i] = StableUtils.pathJoin(sharePath, files[i]);
		}
		return files;
	}

	@Override
	public boolean installREUFile(File file) {
		try {
			// The whole file is read into memory, then written under the share directory with the
			// same file name. Any exception along the way turns into a false result.
			byte[] bytes = ResourceIOUtils.inputStream2Bytes(new FileInputStream(file));

			String shareFile = StableUtils.pathJoin(this.getSharePath(), file.getName());
            WorkContext.getWorkResource().write(shareFile, bytes);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	@Override
	public boolean removeREUFilesByName(final String name) {
		// An empty name is treated as nothing to delete and reported as success.
		if (StringUtils.isEmpty(name)) {
			return true;
		}
		String sharePath = this.getSharePath();
		String shareFile = StableUtils.pathJoin(sharePath, name);
		// allowBase is false, so a name that normalizes to the share directory itself, or to
		// somewhere outside it such as "../x", is rejected. Short-circuiting means the delete runs
		// only after the check passes.
		return isInside(sharePath, shareFile, false) && WorkContext.getWorkResource().delete(shareFile);
	}

	/**
	 * Backslashes become slashes and both paths are normalized before comparison. For example,
	 * base "assets" and target "assets/../conf" normalizes to "conf", which is outside. Syntax the
	 * platform cannot parse counts as outside.
	 */
	private static boolean isInside(String base, String target, boolean allowBase) {
		try {
			Path basePath = Paths.get(base.replace('\\', '/')).normalize();
			Path targetPath = Paths.get(target.replace('\\', '/')).normalize();
			// A target that resolves exactly to the base is allowed or refused according to
			// allowBase.
			if (targetPath.equals(basePath)) {
				return allowBase;
			}
			if (basePath.toString().isEmpty()) {
				// An empty base is handled apart: any relative target that does not climb out with
				// ".." is accepted.
				return !targetPath.isAbsolute() && !targetPath.startsWith("..");
			}
			// Path.startsWith compares whole name elements, so "assets2/a" is not inside "assets".
			return targetPath.startsWith(basePath);
		} catch (InvalidPathException e) {
			return false;
		}
	}
	
	@Override
	public String getSharePath() {
		// The default share directory "assets/FineReport.Reuse" is used unless a
		// ModuleShareProcessor registered through the plugin ExtraCore agent supplies its own.
		String shareDir = StableUtils.pathJoin("assets", "FineReport.Reuse");
		ExtraClassManagerProvider extra = (ExtraClassManagerProvider) PluginModule.getAgent(PluginModule.ExtraCore);
		if (extra != null) {
			ModuleShareProcessor processor = (ModuleShareProcessor)extra.getSingle("ModuleShareProcessor");
			if (processor != null) {
				shareDir = processor.getShareDir();
			}
		}
		
		return shareDir;
	}

	@Override
	public JSONArray getPluginStatus() {
        List<PluginContext> contexts = PluginManager.getContexts();
        JSONArray array = JSONFactory.createJSON(JSON.ARRAY);
        // Each plugin yields one object with id, version and running. If an exception occurs
        // partway, it is logged and the entries built so far are still returned.
        try {
            for (PluginContext context : contexts) {
                JSONObject jo = JSONObject.create();
                jo.put("id", context.getID());
                jo.put("version", context.getVersion());
                jo.put("running", context.isRunning());
                array.put(jo);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return array;
    }

    @Override
    public String getDefaultSolutionTip() {
        // The tip key is returned only when the license supports AIOperation; otherwise the result
        // is the empty string.
        if (VT4FR.AIOperation.isSupport()) {
            return "Fine-Engine_Default_Solution";
        }
        return StringUtils.EMPTY;
    }

    public String getPath() {
        return WorkContext.getCurrent().getPath();
    }

    @Override
    public String getWebRootPath() {
        // The web root is taken as the parent directory of the current workspace path;
        // File.getParent gives null when that path has no parent.
        return new File(getPath()).getParent();
    }
    
    @Override
    public boolean writeSvgFile(SvgProvider svgProvider){
    	try {
        	OutputStream os = new WorkResourceOutputStream(svgProvider.getFilePath());
        	OutputStreamWriter  writer = new OutputStreamWriter(os, "UTF-8");
            
            DOMSource source = new DOMSource((Node)svgProvider.getSvgDocument());  
            StreamResult result = new StreamResult(writer);  
            
            try {
            	// A Transformer with no stylesheet copies the DOM as is, written as UTF-8. A
            	// transform error is only logged, and the method goes on to return true; a
            	// configuration error returns false.
            	Transformer transformer = TransformerFactory.newInstance().newTransformer();
            	
            	try {
					transformer.transform(source, result);
				} catch (TransformerException e) {
					FineLoggerFactory.getLogger().error(e.getMessage());
				}  
 						 
			} catch (TransformerConfigurationException e1) {
				FineLoggerFactory.getLogger().error(e1.getMessage());
				return false;
			}
     
             
            // The writer is flushed before closing so that buffered characters reach the workspace
            // stream.
            writer.flush();
            writer.close();
            os.close(); 
            
    	} catch (Throwable e) {
			// Any other failure, including an unsupported encoding or an I/O error, is rethrown
			// unchecked instead of being returned as false.
			throw new RuntimeException(e);
		}
    	return true;
    }
    
    @Override
    public String[] readPathSvgFiles(final String path){
    	final String objectPath = StableUtils.pathJoin("assets", path);
    	// The requested path is resolved under "assets". allowBase is true, so "assets" itself may
    	// be listed, while an escape such as "../x" yields an empty array.
    	if (!isInside("assets", objectPath, true)) {
    		return new String[0];
    	}
    	return WorkContext.getWorkResource().list(objectPath, new Filter<String>() {
    		  @Override
    		  public boolean accept(String pathname) {
    			  // Only names whose string ends in "svg" are returned.
    			  return pathname.endsWith("svg");
                  }
    	});
    }
    
    @Override
    public void unlockTemplate(String templateId){}
    
    @Override
    public boolean fileLocked(String file){
    	// In this implementation nothing is ever locked, so unlockTemplate does nothing and this
    	// method always answers false.
    	return false;
    }
    
    @Override
    public String getAppName() {
		return ProductConstants.getWebAppName();
	}
    
    @Override
    public String getDesignerVersion() {
		return ProductConstants.DESIGNER_VERSION;
	}
}
