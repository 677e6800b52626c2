$!fillMemoWin
$!dataFillSm
/* The assets pool form: a new pool is saved to saveUrl, an existing one through singleVerify.ajax (save and verify). */
(function () {
	var title = "#jesq($title)", saveUrl = "#jesq($saveUrl)", dataKey = "#jesq($dataKey)";
	var readOnly = #if($readOnly)true#{else}false#end, hidden = #if($hidden)true#{else}false#end;
	var pool = #jesMap($assetsPool);
	var insts = [#foreach($m in $areaInsts){ key: "#jesq($m.INST_ID)", value: "#jesq($m.INST_NAME)" }#if($foreach.hasNext),#end#end];
	var box = jes.el('fieldset', null, null, document.getElementById('app'));
	jes.el('legend', null, title, box);
	var fields = [
		{ name: 'SCODE', label: '资产池代码', readOnly: true },
		{ name: 'SORGCODE', label: '发起机构代码', options: insts },
		{ name: 'SNAME', label: '资产池名称' },
		{ name: 'BEGINDATE', label: '起始日期' },
		{ name: 'INSIDECODE', label: '资产池内部代码' }
	];
	for (var i = 0; i < fields.length; i++) {
		fields[i].value = pool[fields[i].name];
		if (readOnly) fields[i].readOnly = true;
	}
	var form = jes.form(box, fields);
	form.onsubmit = function () { return false; };
	form.inputs.BEGINDATE.placeholder = 'YYYY-MM-DD';
	for (var n in form.inputs) (function (name) {
		jes.button('?', function () { dataFillSm('WANG_ASSETSPOOL', name); }, form.inputs[name].parentNode);
	})(n);
	if (!hidden) jes.button('保存', function () {
		var v = form.values(), p = {};
		/* the handlers bind the AssetsPool bean, whose properties are the lower-case column names */
		for (var k in v) p[k.toLowerCase()] = v[k];
		p.scode = dataKey;
		jes.post(dataKey ? 'singleVerify.ajax?f=WANG.0101' : saveUrl, p, function (r) {
			alert(r && r.msg ? r.msg : r);
			if (r && r.success && r.result && r.result.dataKey) {
				dataKey = r.result.dataKey;
				form.inputs.SCODE.value = dataKey;
			}
			if (typeof reload === 'function') reload();
		});
	}, box);
	jes.button('关闭', function () { box.parentNode.removeChild(box); }, box);
})();
