package com.fr.data.api;

import com.fr.data.impl.storeproc.ProcedureDataModel;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.ArrayUtils;
import com.fr.stable.AssistUtils;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreProcedureAssist {

    public static final String GROUP_MARKER = "_";

    /**
     * 这个方法有点东西。这里解释一把:
     * 首先返回数据集的合法名字是这样的
     * [ParentModelName_]+ResultSetName.
     * 要先去掉数据集名字的最后一部分的_ResultSetName,然后再逐段去掉分组名,
     * 再检查去掉的这一部分组成的ResultSetName与前面的是否有重复。因为上级分组
     * 截断的分组可能不能唯一确定下级的分组也存在, 例如
     * 有两个ParentDataModel,名字为aa_bb,和aa。有两个下级组分别名叫cc1和bb_cc1.
     * 这里aa_bb_cc1到底是哪个组下的。
     *
     * @param models               存一组ProcedureDataModel
     * @param resultSetNameWithDM 一个NameGroup的名字
     * @return 该名字对应的数据模型的ResultSet.
     */
    @SuppressWarnings("deprecation")
	public static ProcedureDataModel findMatch(ProcedureDataModel[] models, String resultSetNameWithDM) {
        List<ProcedureDataModel> selectedList = new ArrayList<ProcedureDataModel>();
        // procedure1_procedure2_procedure3_ResultSet --> s1_s2_s3_R
        if(ArrayUtils.isEmpty(models)){
        	// With no models nothing can match, so null is returned before the name is even
        	// checked.
        	return null;
        }
        // The marker has no regex meaning, so this splits on each underscore: aa_bb_cc1 gives [aa,
        // bb, cc1].
        String[] splitString = resultSetNameWithDM.split(GROUP_MARKER);
        int filedNum = ArrayUtils.getLength(splitString);
        if(filedNum < 2) {//前面的规则,ResultSetWithDM至少有两节字段
        	throw new IllegalArgumentException("Illegal store procedure name:" + resultSetNameWithDM);
        }
        // maybe match more than one model
        for(int i = 0; i < filedNum; i++) {
        	// This is the prefix made of the first i + 1 segments. A model matches when prefix,
        	// marker and model name rebuild the whole name. A model's name fixes the prefix
        	// length, so each model is added at most once.
        	String splitName = generateProcedureName(i, splitString);
        	for (ProcedureDataModel model : models) {
        		if(AssistUtils.equals(resultSetNameWithDM, splitName + GROUP_MARKER + model.getName())) {
        			selectedList.add(model);
        		}
        	}
        }
        // Several readings can fit, e.g. aa_bb_cc1 with models cc1 and bb_cc1. The name is
        // rejected rather than guessed.
        if(selectedList.size() > 1) {
        	FineLoggerFactory.getLogger().error("Find two or more ResultSet based on " + resultSetNameWithDM + ", can not determine which one to use");
        	String[] selectedNames = new String[selectedList.size()];
        	int i = 0;
        	for (ProcedureDataModel procedureDataModel : selectedList) {
				// This shows the group prefix each candidate implies: aa_bb for cc1, aa for
				// bb_cc1.
				selectedNames[i++] = resultSetNameWithDM.replace(GROUP_MARKER + procedureDataModel.getName(), "");
			}
        	throw new IllegalArgumentException("There are store procedure name conflict, change one of " + Arrays.toString(selectedNames));
        }
        //now only zero or one item exist in the List
        if(selectedList.size() == 0){
        	//for those, like, RESULT SET 1, RESULT SET 2, or blank..
        	return models[0];
        }
        // Exactly one match remains here, since a name matching nothing returned the first model
        // above.
        ProcedureDataModel policyModel = selectedList.get(0);
        Map<String, ProcedureDataModel> componentMap = new HashMap<String, ProcedureDataModel>();
        // the matched name always ends with GROUP_MARKER + model name, so cut that suffix off
        final String LEADING = resultSetNameWithDM.substring(0, resultSetNameWithDM.length() - policyModel.getName().length() - 1);// find the matching leading string
        // This equals the input name. For aa_bb_cc1 matched on cc1, LEADING is aa_bb.
        final String RESULT_NAME_POLICY = LEADING + GROUP_MARKER + policyModel.getName();// the matching result set name
		// Every other model is keyed under the same leading part, e.g. model dd as aa_bb_dd.
		// Models sharing the matched name are left out, and models with equal names overwrite each
		// other.
		for (ProcedureDataModel procedureDataModel : models) {
			final String RESULT_NAME_TMP = LEADING + GROUP_MARKER + procedureDataModel.getName();// the same leading string, with another data model name
			if(!StringUtils.equals(RESULT_NAME_POLICY, RESULT_NAME_TMP)) {// to find the other component data models, e.g.
																// f_f8 and f_f8_child, we should add both f and f8 into
																// the map
				componentMap.put(RESULT_NAME_TMP, procedureDataModel);
			}
		}
        return policyModel.setDataModelComponentMap(componentMap);
    }

    /**
     * 连接前缀生成
     * <p/>
     * e.g. procedure1_procedure2_procedure3 进过Assist处理变为数据集则为 procedure1,procedure1_procedure2,procedure1_procedure2_procedure3
     * 只需要组装匹配字段字符串时拼接底层数据，找到匹配数据库字段，然后映射到数据集即可
     *
     * @param filedNum  当前序列坐标
     * @param splitField 字段拆分
     * @return 前 filedNum + 1 段用分隔符拼接的结果
     */
    private static String generateProcedureName(int filedNum, String[] splitField) {
        //base string
        if(filedNum == 0) {
            return splitField[0];
        }
        // Joins segments 0 to filedNum, so filedNum must be below the array length. For [a, b, c]
        // and 1 this gives a_b.
        StringBuilder sb = new StringBuilder(splitField[0]);
        //start form 1, for we use sb init as splitField[0]
        for (int i = 1; i <= filedNum; i++) {
            sb.append(GROUP_MARKER);
            sb.append(splitField[i]);
        }
        return sb.toString();
    }
}
