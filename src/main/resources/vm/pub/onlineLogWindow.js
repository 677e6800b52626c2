/* onlineLogWindow(threadId): tells that a background job runs under threadId (its log is written on the server). */
function onlineLogWindow(threadId) {
	var box = jes.el('fieldset', null, null, document.getElementById('app'));
	jes.el('legend', null, '后台任务', box);
	jes.el('p', null, '后台任务已启动，线程号：' + threadId, box);
	jes.button('关闭', function () { box.parentNode.removeChild(box); }, box);
	return box;
}
