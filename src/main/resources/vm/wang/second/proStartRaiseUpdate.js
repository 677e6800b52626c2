$!fillMemoWin
$!dataFillSm
/* The start-raise form: a new row is saved to saveUrl, an existing one through startRaiseSingleVerify.ajax (save, history and verify). */
(function () {
	var title = "#jesq($title)", saveUrl = "#jesq($saveUrl)", dataKey = "#jesq($dataKey)";
	var pcode = "#jesq($pcode)", poutcode = "#jesq($poutcode)";
	var readOnly = #if($readOnly)true#{else}false#end, readOnly2 = #if($readOnly2)true#{else}false#end, hidden = #if($hidden)true#{else}false#end;
	var sr = #jesMap($startRaise);
	var rateMap = #jesMap($rateMap);
	var currList = #jesList($currList);
	var custTypes = #jesList($WANG_CUSTTYPE);
	var insts = [#foreach($m in $areaInsts){ key: "#jesq($m.INST_ID)", value: "#jesq($m.INST_NAME)" }#if($foreach.hasNext),#end#end];
	var currs = [];
	for (var i = 0; i < currList.length; i++) currs.push({ key: currList[i].key || currList[i].DICT_KEY, value: currList[i].value || currList[i].DICT_VALUE });
	var fields = [
		{ name: 'PCODE', label: '产品代码', value: pcode, readOnly: true },
		{ name: 'POUTCODE', label: '发起机构内部产品代码', value: poutcode, readOnly: true },
		{ name: 'INSTCODE', label: '机构', options: insts, value: sr.INSTCODE, readOnly: readOnly || readOnly2 },
		{ name: 'CUSTYPE', label: '客户类型', options: custTypes, value: sr.CUSTYPE, readOnly: readOnly || readOnly2 },
		{ name: 'CURCODE', label: '币种', options: currs, value: sr.CURCODE, readOnly: readOnly || readOnly2 },
		{ name: 'NMONEY', label: '起始募集金额', value: sr.NMONEY, readOnly: readOnly2 },
		{ name: 'NMONEYRMB', label: '起始募集金额折人民币', value: sr.NMONEYRMB, readOnly: readOnly2 },
		{ name: 'NQUO', label: '起始募集份额', value: sr.NQUO, readOnly: readOnly2 }
	];
	var box = jes.el('fieldset', null, null, document.getElementById('app'));
	jes.el('legend', null, title, box);
	var form = jes.form(box, fields);
	form.onsubmit = function () { return false; };
	for (var n in form.inputs) (function (name) {
		jes.button('?', function () { dataFillSm('WANG_PROINCEPTRAISE', name); }, form.inputs[name].parentNode);
	})(n);
	/* the amount in RMB follows from the currency's rate in rateMap */
	form.inputs.NMONEY.onchange = form.inputs.CURCODE.onchange = function () {
		var v = parseFloat(form.inputs.NMONEY.value), rate = parseFloat(rateMap[form.inputs.CURCODE.value]);
		if (!isNaN(v) && !isNaN(rate)) form.inputs.NMONEYRMB.value = Math.round(v * rate * 100) / 100;
	};
	if (!hidden) jes.button('保存', function () {
		jes.post(dataKey ? 'startRaiseSingleVerify.ajax?f=WANG.0103' : saveUrl, form.values(), function (r) {
			alert(r && r.msg ? r.msg : r);
			if (r && r.success && r.result && r.result.dataKey) dataKey = r.result.dataKey;
			if (typeof reload === 'function') reload();
		});
	}, box);
	jes.button('关闭', function () { box.parentNode.removeChild(box); }, box);
})();
