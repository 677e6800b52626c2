$!fillMemoWin
$!dataFillSm
/* The product form: a new product is saved to saveUrl, an existing one through singleVerify.ajax (save, history and verify). */
(function () {
	var title = "#jesq($title)", saveUrl = "#jesq($saveUrl)", dataKey = "#jesq($dataKey)";
	var readOnly = #if($readOnly)true#{else}false#end, hidden = #if($hidden)true#{else}false#end;
	var product = #jesMap($product);
	var checked = {}, parts = [#jesMap($custype), #jesMap($creInst), #jesMap($creStyle), #jesMap($mjzj), #jesMap($dfbj), #jesMap($dfsy)];
	for (var i = 0; i < parts.length; i++) for (var k in parts[i]) checked[k] = parts[i][k] === 'true';
	var dict = {
		WANG_YESNO: #jesList($WANG_YESNO),
		WANG_EXISTS: #jesList($WANG_EXISTS),
		WANG_PRODUCT_VARIETY: #jesList($WANG_PRODUCT_VARIETY),
		WANG_PRODUCT_TYPE: #jesList($WANG_PRODUCT_TYPE),
		WANG_RAISE: #jesList($WANG_RAISE),
		WANG_MANAGE: #jesList($WANG_MANAGE),
		WANG_RUN: #jesList($WANG_RUN),
		WANG_BUSSI: #jesList($WANG_BUSSI),
		WANG_COOPERATION: #jesList($WANG_COOPERATION),
		WANG_TRUSTEE_DUTY: #jesList($WANG_TRUSTEE_DUTY),
		WANG_COUNTRY: #jesList($WANG_COUNTRY)
	};
	var currList = #jesList($currList);
	var pools = [#foreach($m in $assetsPools){ key: "#jesq($m.SCODE)", value: "#jesq($m.SNAME)" }#if($foreach.hasNext),#end#end];
	var insts = [#foreach($m in $areaInsts){ key: "#jesq($m.INST_ID)", value: "#jesq($m.INST_NAME)" }#if($foreach.hasNext),#end#end];
	var currs = [];
	for (var i = 0; i < currList.length; i++) {
		currs.push({ key: currList[i].key || currList[i].DICT_KEY, value: currList[i].value || currList[i].DICT_VALUE });
	}
	/* [field, label, options]; the fields without a label (RECORDNUM to ORGANKEY) are kept by the system: shown read-only, not posted */
	var defs = [
		['PCODE', '产品代码'], ['PNAME', '产品名称'], ['PORGCODE', '发起机构代码', insts],
		['PTYPE', '产品品种', dict.WANG_PRODUCT_VARIETY], ['SPP', 'SPP'], ['NQC', 'NQC'],
		['POUTCODE', '发起机构内部产品代码'], ['NMJTYPE', '募集方式', dict.WANG_RAISE],
		['NGLTYPE', '管理类型', dict.WANG_MANAGE], ['NYXTYPE', '运行类型', dict.WANG_RUN],
		['NCPTYPE', '产品类型', dict.WANG_PRODUCT_TYPE], ['NYWTYPE', '业务类型', dict.WANG_BUSSI],
		['NSYMARK', 'NSYMARK', dict.WANG_YESNO], ['NBJMARK', 'NBJMARK', dict.WANG_YESNO],
		['NYJSYMAX', 'NYJSYMAX'], ['NYJSYMIN', 'NYJSYMIN'],
		['MJBEGINDATE', '募集起始日期'], ['MJENDDATE', '募集结束日期'],
		['NFXORGENDMARK', 'NFXORGENDMARK', dict.WANG_EXISTS], ['NSHMARK', 'NSHMARK', dict.WANG_YESNO],
		['NCPZXMARK', 'NCPZXMARK', dict.WANG_EXISTS], ['TGORGJN', 'TGORGJN'],
		['TGORGJW', 'TGORGJW', dict.WANG_COUNTRY], ['TGORGNAMEJW', 'TGORGNAMEJW'],
		['CPBEGINDATE', '起始日期'], ['CPENDDATEYJ', 'CPENDDATEYJ'], ['SZCCCODE', '资产池代码', pools],
		['RECORDNUM'], ['STATISTIC_DATE'], ['GRANULARITY'], ['PATCH_STAT'], ['PATCH_DESC'], ['OPERATORS'],
		['OPERATE_DATE'], ['CHECKSTAT'], ['CHECKSTATTIME'], ['CHECK_STAT'], ['CHECK_STATTIME'], ['FLOW_STAT'],
		['PACKAGE_NUM'], ['PACKAGE_DATE'], ['FEEDBACK_STAT'], ['FEEDBACK_CODE'], ['FEEDBACK_DATE'], ['DATAFROM'],
		['BATCHKEY'], ['ORGANKEY'],
		['STZZ', '受托职责', dict.WANG_TRUSTEE_DUTY], ['HZMS', '合作模式', dict.WANG_COOPERATION]
	];
	var fields = [], system = [];
	for (var i = 0; i < defs.length; i++) {
		var d = defs[i];
		if (!d[1]) system.push(d[0]);
		fields.push({ name: d[0], label: d[1] || d[0], options: d[2], value: product[d[0]], readOnly: readOnly || !d[1] || d[0] === 'PCODE' });
	}
	if (!product.PCODE && dataKey) fields[0].value = dataKey;

	var box = jes.el('fieldset', null, null, document.getElementById('app'));
	jes.el('legend', null, title, box);
	var form = jes.form(box, fields);
	form.onsubmit = function () { return false; };
	var dates = ['MJBEGINDATE', 'MJENDDATE', 'CPBEGINDATE', 'CPENDDATEYJ'];
	for (var i = 0; i < dates.length; i++) form.inputs[dates[i]].placeholder = 'YYYY-MM-DD';
	for (var n in form.inputs) (function (name) {
		jes.button('?', function () { dataFillSm('WANG_PRODUCT', name); }, form.inputs[name].parentNode);
	})(n);
	var boxes = [];
	function checkGroup(label, items) {
		var p = jes.el('p', null, label + '：', form);
		for (var i = 0; i < items.length; i++) {
			var cb = jes.el('input', { type: 'checkbox', name: items[i][0], value: items[i][1] }, null, p);
			cb.checked = !!checked[items[i][0]];
			cb.disabled = readOnly;
			jes.el('span', null, items[i][2] + ' ', p);
			boxes.push(cb);
		}
	}
	function currGroup(label, prefix) {
		var items = [];
		for (var i = 0; i < currs.length; i++) items.push([prefix + currs[i].key, currs[i].key, currs[i].value]);
		checkGroup(label, items);
	}
	checkGroup('客户类型', [['CUSTYPE_ORGANI', '1', '单位'], ['CUSTYPE_PERSON', '2', '个人']]);
	checkGroup('增信机构类型', [['CREINSTTYPE_1', '1', '广义政府'], ['CREINSTTYPE_2', '2', '非金融性公司'],
		['CREINSTTYPE_3', '3', '金融性公司'], ['CREINSTTYPE_4', '4', '住户部门'], ['CREINSTTYPE_5', '5', '国外部门']]);
	checkGroup('增信形式', [['CRESTYLE_1', '1', '内部增级'], ['CRESTYLE_2', '2', '外部增级']]);
	currGroup('募集资金币种', 'MJZJCURR_');
	currGroup('兑付本金币种', 'DFBJCURR_');
	currGroup('兑付收益币种', 'DFSYCURR_');

	/* rates of the product's currencies (saveProCurrRate.ajax keeps MJZJCURR_ and DFBJCURR_ rates) */
	function rateWin() {
		var rb = jes.el('fieldset', null, null, box);
		jes.el('legend', null, '币种汇率：' + dataKey, rb);
		jes.get('getProCurrRate.ajax?f=WANG.0102', { pcode: dataKey }, function (rates) {
			var rf = [];
			for (var i = 0; i < boxes.length; i++) {
				var b = boxes[i], type = b.name.indexOf('MJZJCURR_') === 0 ? '1' : b.name.indexOf('DFBJCURR_') === 0 ? '2' : null;
				if (type && b.checked) rf.push({ name: b.name, label: (type === '1' ? '募集资金 ' : '兑付本金 ') + b.value + ' 汇率', value: (rates || {})[type + '_' + b.value] });
			}
			var f = jes.form(rb, rf);
			f.onsubmit = function () { return false; };
			jes.button('保存汇率', function () {
				var p = f.values();
				p.PCODE = dataKey;
				jes.post('saveProCurrRate.ajax?f=WANG.0102', p, function (r) { alert(r && r.msg ? r.msg : r); });
			}, rb);
			jes.button('关闭', function () { rb.parentNode.removeChild(rb); }, rb);
		});
	}

	if (!hidden) jes.button('保存', function () {
		var p = form.values();
		for (var i = 0; i < system.length; i++) delete p[system[i]];
		for (var i = 0; i < boxes.length; i++) if (boxes[i].checked) p[boxes[i].name] = boxes[i].value;
		jes.post(dataKey ? 'singleVerify.ajax?f=WANG.0102' : saveUrl, p, function (r) {
			alert(r && r.msg ? r.msg : r);
			if (r && r.success && r.result && r.result.dataKey) {
				dataKey = r.result.dataKey;
				form.inputs.PCODE.value = dataKey;
			}
			if (typeof reload === 'function') reload();
		});
	}, box);
	if (!hidden) jes.button('币种汇率', function () {
		if (!dataKey) { alert('请先保存产品信息'); return; }
		rateWin();
	}, box);
	jes.button('关闭', function () { box.parentNode.removeChild(box); }, box);
})();
