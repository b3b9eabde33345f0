/*
 * Builds, as a runnable main program, an upstream node's output parameter schema, a runtime value
 * shaped by that schema, and downstream input parameters derived from it by path. Each scenario
 * first builds an output definition with ParamDefinitionBuilder, then a matching value with
 * ParamValueBuilder. It then asks ParamReferenceHelper.resolveReference for a new named
 * definition, given the upstream definition and a ParamPathBuilder path. Each resolved
 * definition's getValue is passed the whole upstream value, so the path travels inside the
 * definition and is not applied by the caller. All printed text goes through
 * ResManager.loadKDString with a per-message key and the module name "ai-gai-core", and the
 * scenarios share no state.
 */
package kd.ai.gai.core.flow.param.example;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.builder.ParamPathBuilder;
import kd.ai.gai.core.flow.param.builder.ParamValueBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;
import kd.bos.dataentity.resource.ResManager;

/**
 * 场景描述：
 * - 场景1: 上游节点产出的变量是Object类型，下游引用Object里的某一属性作为输入
 * - 场景2: 上游节点产出的变量是Array<Object>，下游引用Array<Object>中Object的某一属性作为输入
 * - 场景3: 上游节点产出多层嵌套的数组结构，下游按路径引用其中的属性
 * 
 * 说明：
 * - P1 : 变量定义（流程图视角）
 * - P2 : 变量引用路径（表达式视角）
 * - P3 : 变量当前值（运行时视角）
 */
public class ParamDefinitionInputOutputExample {

	/**
	 * The three scenarios run in this order only so the printed sections appear as 1, 2, 3; none
	 * reads anything another builds, so any one can be called alone.
	 */
	public static void main(String[] args) {
		scenario1_ObjectProperty();
		scenario2_ArrayItemProperty();
		scenario3_NestedArrayStructure();
	}

	// ========== 场景1: Object类型变量引用 ==========

	public static void scenario1_ObjectProperty() {
		// Scenario 1 describes a single object, userInfo, with three scalar fields and a nested
		// address object, and fills it with one sample user. It then resolves three downstream
		// inputs: name one level down, the whole address object, and address.city two levels down.
		System.out.println("\n" + ResManager.loadKDString("=== 场景1: 上游变量是Object，下游引用Object里的属性 ===",
				"ParamDefinitionInputOutputExample_15095818", "ai-gai-core", new Object[0]));

		// P1: 上游节点定义Object变量的Schema - userInfo
		ObjectParamDefinition userInfoDef = ParamDefinitionBuilder.object("userInfo").direction(ParamDirection.OUTPUT)
				.makePublic().property(ParamDefinitionBuilder.string("name").required(true).build())
				.property(ParamDefinitionBuilder.integer("age").build())
				.property(ParamDefinitionBuilder.string("email").build())
				.property(ParamDefinitionBuilder.object("address")
						.property(ParamDefinitionBuilder.string("street").build())
						.property(ParamDefinitionBuilder.string("city").build())
						.property(ParamDefinitionBuilder.string("zipCode").build()).build())
				.build();

		// 显示上游节点的输出变量定义
		System.out.println();
		System.out.println(ResManager.loadKDString("------------ 上游输出变量:userInfo ---------------",
				"ParamDefinitionInputOutputExample_15095819", "ai-gai-core", new Object[0]));
		// Prints the upstream schema tree before any reference is resolved, so it can be compared
		// with the derived schemas printed below.
		System.out.println(userInfoDef.toDetailedString());

		// P3: 上游节点产出的变量当前值
		Object userInfoValue = ParamValueBuilder.forDefinition(userInfoDef)
				.setValue("name",
						ResManager.loadKDString("张三", "ParamDefinitionInputOutputExample_15095820", "ai-gai-core",
								new Object[0])
								+ "")
				.setValue("age", 30).setValue("email", "zhangsan@example.com")
				.object("address",
						address -> address
								.setValue("street",
										ResManager.loadKDString("中关村大街1号",
												"ParamDefinitionInputOutputExample_15095821", "ai-gai-core",
												new Object[0])
												+ "")
								.setValue("city",
										ResManager.loadKDString("北京", "ParamDefinitionInputOutputExample_15095822",
												"ai-gai-core", new Object[0])
												+ "")
								.setValue("zipCode", "100080"))
				.build();

	    // The value is printed through its own toString, so the output's shape depends on the
	    // object that ParamValueBuilder.build returns.
	    System.out.println(ResManager.loadKDString("上游节点变量值: ", "ParamDefinitionInputOutputExample_15095823", "ai-gai-core",
	    		new Object[0]) + userInfoValue);

		// 下游1：引用Object的name属性
		ParamDefinition userNameDef = ParamReferenceHelper.resolveReference("userName", // 输入变量名称，随意命名
				userInfoDef, // 引用的对象
				ParamPathBuilder.from("userNode", "userInfo") // userInfo:上游输出参数，与userInfoDef对应一致
						.property("name").build() // name：userInfo里的属性名
		);

		// 下游输入变量的schema定义
		System.out.println();
		System.out.println(ResManager.loadKDString("------------ 下游输入变量:userName ---------------",
				"ParamDefinitionInputOutputExample_15095824", "ai-gai-core", new Object[0]));
		System.out.println(userNameDef.toDetailedString());

		// 下游2: 引用Object的整个Object属性
		ParamDefinition userAddressDef = ParamReferenceHelper.resolveReference("userAddress", userInfoDef,
				ParamPathBuilder.from("userNode", "userInfo").property("address").build());

		System.out.println();
		System.out.println(ResManager.loadKDString("------------ 下游输入变量:userAddress ---------------",
				"ParamDefinitionInputOutputExample_15095825", "ai-gai-core", new Object[0]));
		// Here the path stops at address, so the resolved input covers a whole nested object
		// (street, city, zipCode) rather than one scalar.
		System.out.println(userAddressDef.toDetailedString());

		// 下游3: 引用Object的字符串属性（来自自定义的Object的属性）
		ParamDefinition userCityDef = ParamReferenceHelper.resolveReference("userCity", userInfoDef,
				ParamPathBuilder.from("userNode", "userInfo").property("address").property("city").build());

		System.out.println();
		System.out.println(ResManager.loadKDString("------------ 下游输入变量:userCity ---------------",
				"ParamDefinitionInputOutputExample_15095826", "ai-gai-core", new Object[0]));
		// Two property steps, address and then city, chain through the nested object down to a
		// single string field.
		System.out.println(userCityDef.toDetailedString());

		// 模拟执行：从P3中获取值并传递给下游
		System.out.println();
		// getValue is given the complete userInfo value, not the name field; the path held in
		// userNameDef picks the field, so with the data above the name requested is 张三.
		Object userNameValue = userNameDef.getValue(userInfoValue);
		System.out.println(ResManager.loadKDString("下游引用的用户名: ", "ParamDefinitionInputOutputExample_15095827",
				"ai-gai-core", new Object[0]) + userNameValue);

		// Follows address from the same root value, which is the nested object filled above with
		// 中关村大街1号, 北京 and 100080.
		Object userAddressValue = userAddressDef.getValue(userInfoValue);
		System.out.println(ResManager.loadKDString("下游引用的地址: ", "ParamDefinitionInputOutputExample_15095828",
				"ai-gai-core", new Object[0]) + userAddressValue);

		// Follows userInfo, then address, then city, so with the sample data the city requested is
		// 北京.
		Object userCityValue = userCityDef.getValue(userInfoValue);
		System.out.println(
				ResManager.loadKDString("下游引用的城市: ", "ParamDefinitionInputOutputExample_15095829", "ai-gai-core",
						new Object[0])
						+ userCityValue);
	}

	// ========== 场景2: Array<Object>类型变量引用 ==========

	public static void scenario2_ArrayItemProperty() {
		// Scenario 2 wraps a user object schema in an array and uses two kinds of path step:
		// index, which picks one element, and allItemsProperty, which asks for one field from
		// every element.
		System.out.println(
				"\n" + ResManager.loadKDString("=== 场景2: 上游变量是Array<Object>，下游引用Array中Object的属性 ===",
						"ParamDefinitionInputOutputExample_15095830", "ai-gai-core", new Object[0]));

		// P1: 上游节点定义Array<Object>变量的Schema - usersList
		// 元素类型：Object（包含 id, name, email, role）
		ObjectParamDefinition userDef = ParamDefinitionBuilder.object("user")
				.property(ParamDefinitionBuilder.string("id").required(true).build())
				.property(ParamDefinitionBuilder.string("name").required(true).build())
				.property(ParamDefinitionBuilder.string("email").build())
				.property(ParamDefinitionBuilder.string("role").build()).build();

		// userDef describes each element, while the array itself is the upstream output named
		// usersList, and the paths below start from usersList, not from "user".
		ArrayParamDefinition usersListDef = ParamDefinitionBuilder.array("usersList", userDef).build();

		// P3: 上游节点产出的用户列表
		Object usersListValue = ParamValueBuilder.forDefinition(usersListDef)
				.array(items -> {
					// Each items.object call appends one element, so the three calls fill indexes
					// 0, 1 and 2 in the order written: user001, user002, user003.
					items.object(user -> user.setValue("id", "user001")
							.setValue("name",
									ResManager.loadKDString("张三", "ParamDefinitionInputOutputExample_15095831",
											"ai-gai-core", new Object[0])
											+ "")
							.setValue("email", "zhangsan@example.com").setValue("role", "admin"));
					items.object(user -> user.setValue("id", "user002")
							.setValue("name",
									ResManager.loadKDString("李四", "ParamDefinitionInputOutputExample_15095832",
											"ai-gai-core", new Object[0])
											+ "")
							.setValue("email", "lisi@example.com").setValue("role", "user"));
					items.object(user -> user.setValue("id", "user003")
							.setValue("name",
									ResManager.loadKDString("王五", "ParamDefinitionInputOutputExample_15095833",
											"ai-gai-core", new Object[0])
											+ "")
							.setValue("email", "wangwu@example.com").setValue("role", "user"));
				})
				.build();

	    System.out.println(ResManager.loadKDString("上游节点变量值: ", "ParamDefinitionInputOutputExample_15095834",
	    		"ai-gai-core", new Object[0]) + usersListValue);

		// 下游1: 引用Array中第一个Object的整个Object属性
		ParamDefinition firstUserDef = ParamReferenceHelper.resolveReference("firstUser", // 输入变量名称
				usersListDef, // 引用变量的定义
				ParamPathBuilder.from("usersNode", "usersList") // 上游返回值结构
						.index(0) // 取数组中第一个Object对象
						.build()); // firstUserDef的引用路径：usersNode.usersList[0]

		// 下游2: 引用Array中所有Object的某个字符串属性（返回字符串列表）
		ParamDefinition allNamesDef = ParamReferenceHelper.resolveReference(
				"allNames", usersListDef,
				ParamPathBuilder.from("usersNode", "usersList").allItemsProperty("name").build());

		// 下游3: 引用Array中所有Object的email属性
		ParamDefinition adminEmailsDef = ParamReferenceHelper.resolveReference(
				"adminEmails", usersListDef,
				ParamPathBuilder.from("usersNode", "usersList").allItemsProperty("email").build());

		// 模拟执行：从P3中获取值并传递给下游
		Object firstUserValue = firstUserDef.getValue(usersListValue);
		// Index 0 refers to the first element appended above, so the object requested here is
		// user001 (张三, role admin).
		System.out.println(ResManager.loadKDString("下游引用的第一个用户: ", "ParamDefinitionInputOutputExample_15095835",
				"ai-gai-core", new Object[0]) + firstUserValue);

		// allItemsProperty("name") spans all three elements, so the names requested are 张三, 李四 and
		// 王五 in array order.
		Object allNamesValue = allNamesDef.getValue(usersListValue);
		System.out.println(ResManager.loadKDString("下游引用的所有用户名: ", "ParamDefinitionInputOutputExample_15095836",
				"ai-gai-core", new Object[0]) + allNamesValue);

		// The adminEmails path has no role condition; it selects email from every element, so all
		// three addresses are requested, including those of the two users whose role is "user".
		Object allEmailsValue = adminEmailsDef.getValue(usersListValue);
		System.out.println(ResManager.loadKDString("下游引用的所有邮箱: ", "ParamDefinitionInputOutputExample_15095837",
				"ai-gai-core", new Object[0]) + allEmailsValue);
	}

	// ========== 场景3: 更复杂的多层嵌套结构 ==========

	public static void scenario3_NestedArrayStructure() {
		// Scenario 3 nests arrays two levels deep, departments holding employees that each hold a
		// string array of skills. The definitions are built bottom-up so each inner definition
		// exists before the object that holds it.
		System.out.println(
				"\n" + ResManager.loadKDString("=== 场景3: 多层数组结构 ===",
						"ParamDefinitionInputOutputExample_15095838", "ai-gai-core", new Object[0]));

		// P1: 定义 departments: Array<Object{id, name, employees: Array<Object{id, name, skills: Array<String>}>}>

		// 定义可复用的 skills 数组定义
		ArrayParamDefinition skillsArrayDef = ParamDefinitionBuilder.stringArray("skills").build();

		// 定义 employee 对象定义，并复用 skillsArrayDef
		ObjectParamDefinition employeeDef = ParamDefinitionBuilder.object("employee")
				.property(ParamDefinitionBuilder.string("id").required(true).build())
				.property(ParamDefinitionBuilder.string("name").required(true).build())
				.property(skillsArrayDef) // 直接引用已定义的 skills 数组定义
				.build();

		// The value builder's array("employees", ...) calls and both paths that step through
		// employees use this definition's name as their string, so a rename has to touch all of
		// them; the same holds for "skills".
		ArrayParamDefinition employeesArrayDef = ParamDefinitionBuilder.array("employees", employeeDef).build();

		// 定义 department 对象定义，并复用 employeesArrayDef
		ObjectParamDefinition departmentDef = ParamDefinitionBuilder.object("department")
				.property(ParamDefinitionBuilder.string("id").required(true).build())
				.property(ParamDefinitionBuilder.string("name").required(true).build())
				.property(employeesArrayDef) // 直接引用已定义的 employees 数组定义
				.build();

		// Top-level output: an array of departmentDef elements named departments, the name every
		// path below uses after the node name companyNode.
		ArrayParamDefinition departmentsArrayDef = ParamDefinitionBuilder.array("departments", departmentDef).build();

		// 构建测试数据
		Object departmentsValue = ParamValueBuilder.forDefinition(departmentsArrayDef).array(depts -> {
			// The first department (index 0) is 技术部 with two employees and the second is 市场部 with
			// one; these counts drive the numbers printed later.
			depts.object(dept -> dept.setValue("id", "dept001")
					.setValue("name", ResManager.loadKDString("技术部", "ParamDefinitionInputOutputExample_15095839",
							"ai-gai-core", new Object[0]) + "")
					.array("employees", emps -> {
						emps.object(emp -> emp.setValue("id", "emp001")
								.setValue("name", ResManager.loadKDString("张工",
										"ParamDefinitionInputOutputExample_15095840", "ai-gai-core",
										new Object[0]) + "")
								.array("skills", skills -> {
									// Each item call appends one string to this employee's skills
									// array in order, giving emp001 three skills, emp002 three and
									// emp003 two.
									skills.item("Java");
									skills.item("Python");
									skills.item("Go");
								}));
						// Second employee of 技术部, so it sits at employees index 1 inside
						// department index 0.
						emps.object(emp -> emp.setValue("id", "emp002")
								.setValue("name", ResManager.loadKDString("李工",
										"ParamDefinitionInputOutputExample_15095841", "ai-gai-core",
										new Object[0]) + "")
								.array("skills", skills -> {
									skills.item("React");
									skills.item("Vue");
									skills.item("Angular");
								}));
					}));
			// The second department holds a single employee, so its employees lambda is a plain
			// expression with one object call.
			depts.object(dept -> dept.setValue("id", "dept002")
					.setValue("name", ResManager.loadKDString("市场部", "ParamDefinitionInputOutputExample_15095842",
							"ai-gai-core", new Object[0]) + "")
					.array("employees", emps -> emps.object(emp -> emp.setValue("id", "emp003")
							.setValue("name", ResManager.loadKDString("王经理",
									"ParamDefinitionInputOutputExample_15095843", "ai-gai-core",
									new Object[0]) + "")
							.array("skills", skills -> {
								skills.item("Marketing");
								skills.item("Sales");
							}))));
		}).build();

	    // The cast assumes the built array value is a java.util.List; any other type throws
	    // ClassCastException here. With the data above, the size passed for %1$s is 2.
	    System.out.println(ResManager.loadKDString("上游节点变量值(部分): ", "ParamDefinitionInputOutputExample_15095844",
	    		"ai-gai-core", new Object[0])
	    + ResManager.loadKDString("%1$s 个部门", "ParamDefinitionInputOutputExample_15095845", "ai-gai-core",
	    		new Object[]{ ((List<?>) departmentsValue).size() }));
		// 下游引用1: 获取所有部门的名称
		ParamDefinition deptNamesDef = ParamReferenceHelper.resolveReference("departmentNames", departmentsArrayDef,
				ParamPathBuilder.from("companyNode", "departments").allItemsProperty("name").build());

		// 下游引用2: 获取技术部的所有员工
		ParamDefinition techEmployeesDef = ParamReferenceHelper.resolveReference("techEmployees", departmentsArrayDef,
				ParamPathBuilder.from("companyNode", "departments").index(0) // 第一个部门（技术部）
						.property("employees").build());

		// 下游引用3: 获取所有员工的技能列表（需要展平）
		ParamDefinition allSkillsDef = ParamReferenceHelper.resolveReference("allSkills", departmentsArrayDef,
				ParamPathBuilder.from("companyNode", "departments").allItemsProperty("employees")
						.allItemsProperty("skills").build());

		// 模拟执行
		Object deptNamesValue = deptNamesDef.getValue(departmentsValue);
		// There are two departments, so the names requested are 技术部 and 市场部.
		System.out.println(ResManager.loadKDString("下游引用的所有部门名称: ", "ParamDefinitionInputOutputExample_15095846",
				"ai-gai-core", new Object[0]) + deptNamesValue);

		// index(0) then property("employees") selects only 技术部's employee list, which holds emp001
		// and emp002.
		Object techEmployeesValue = techEmployeesDef.getValue(departmentsValue);
		System.out.println(ResManager.loadKDString("下游引用的技术部员工: ", "ParamDefinitionInputOutputExample_15095847",
				"ai-gai-core", new Object[0]) + techEmployeesValue);

		// These type checks guard the casts: nothing is printed for a non-list result, and the
		// first-employee line is skipped when the list is empty or its first element is not a Map.
		if (techEmployeesValue instanceof List) {
			List<?> employees = (List<?>) techEmployeesValue;
			// The first argument fills %1$s with two spaces as an indent and the second fills %2$s
			// with the count, which for 技术部 is 2.
			System.out.println(ResManager.loadKDString("%1$s技术部员工数量: %2$s",
					"ParamDefinitionInputOutputExample_15095848", "ai-gai-core", new Object[]{
							"  ", employees.size() }));
			if (!employees.isEmpty() && employees.get(0) instanceof Map) {
				Map<?, ?> firstEmp = (Map<?, ?>) employees.get(0);
				// If the employees come back as maps keyed by property name, this prints 张工, the
				// name of emp001.
				System.out.println(ResManager.loadKDString("%1$s第一位员工: %2$s",
						"ParamDefinitionInputOutputExample_15095849", "ai-gai-core",
						new Object[]{ "  ", firstEmp.get("name") }));
			}
		}

		// The two allItemsProperty steps fan out first over both departments, then over each
		// department's employees, reaching all three employees and their 3 + 3 + 2 = 8 skills.
		Object allSkillsValue = allSkillsDef.getValue(departmentsValue);
		System.out.println(ResManager.loadKDString("下游引用的所有技能: ", "ParamDefinitionInputOutputExample_15095850",
				"ai-gai-core", new Object[0]) + allSkillsValue);

		// 额外输出：展示最终结构
		System.out.println("\n" + ResManager.loadKDString("最终结构分析:", "ParamDefinitionInputOutputExample_15095851",
				"ai-gai-core", new Object[0]));
		// Printing the runtime class, with a null check first, shows what shape getValue produced
		// for a path that fans out twice.
		System.out.println(
				ResManager.loadKDString("所有技能的类型: ", "ParamDefinitionInputOutputExample_15095852", "ai-gai-core",
						new Object[0])
						+ (allSkillsValue != null ? allSkillsValue.getClass().getName() : "null"));
		if (allSkillsValue instanceof List) {
			List<?> skills = (List<?>) allSkillsValue;
			// A length of 8 means the skills came back as one flat list of strings; a length of 2
			// would mean they stayed grouped by department.
			System.out.println(
					ResManager.loadKDString("技能列表长度: ", "ParamDefinitionInputOutputExample_15095853", "ai-gai-core",
							new Object[0])
							+ skills.size());
			if (!skills.isEmpty()) {
				// The first element's class shows the same thing another way: a String class for a
				// flat list, a List class for a nested one.
				System.out.println(ResManager.loadKDString("第一个技能的类型: ",
						"ParamDefinitionInputOutputExample_15095854", "ai-gai-core", new Object[0])
						+ skills.get(0).getClass().getName());
				System.out.println(ResManager.loadKDString("技能列表内容: ",
						"ParamDefinitionInputOutputExample_15095855", "ai-gai-core", new Object[0]) + skills);
			}
		}
	}

}
